/*
 * Shows a bottom sheet that offers three ways to change a story thumbnail: camera, gallery or
 * delete. The chosen action is sent to the parent fragment, which must implement
 * ThumbnailListener. After any tap, the sheet dismisses itself.
 */
package no.bridadex.gobi.gui.main.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;

import no.bridadex.gobi.R;

public class ThumbnailPickerDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    private ThumbnailListener listener;

    public enum ThumbnailAction {
        PICK_FROM_CAMERA,
        PICK_FROM_GALLERY,
        DELETE,
    }

    public interface ThumbnailListener {
        void onActionSelected(ThumbnailAction thumbnailAction);
        boolean isTallScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is the parent fragment, so this sheet must be shown through a fragment's
        // child fragment manager.
        listener = (ThumbnailListener) getParentFragment();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        View contentView = View.inflate(getContext(), R.layout.manage_story_thumbnail_layout, null);
        dialog.setContentView(contentView);
        contentView.findViewById(R.id.thumbnail_from_camera).setOnClickListener(this);
        contentView.findViewById(R.id.thumbnail_from_gallery).setOnClickListener(this);
        contentView.findViewById(R.id.delete_thumbnail).setOnClickListener(this);
        // The delete row is shown only when the listener reports an existing thumbnail;
        // setupDialog runs after onCreate, so the listener is already set.
        if (listener != null && listener.isTallScreen()) {
            contentView.findViewById(R.id.delete_thumbnail).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (listener == null) { return; }
        switch (view.getId()) {
            case R.id.thumbnail_from_camera:
                listener.onActionSelected(ThumbnailAction.PICK_FROM_CAMERA);
                break;
            case R.id.thumbnail_from_gallery:
                listener.onActionSelected(ThumbnailAction.PICK_FROM_GALLERY);
                break;
            case R.id.delete_thumbnail:
                listener.onActionSelected(ThumbnailAction.DELETE);
                break;
        }
        // Any tap closes the sheet, even one whose id matches no case.
        dismissAllowingStateLoss();
    }

}
