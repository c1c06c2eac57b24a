/*
 * Handles the camera button click: it first dismisses the stored dialog, if there is one. It then
 * either slides the LayeredPager to the camera page, page 0, or, while the camera controller
 * reports it is flipping, sets a pending flag on MainActivity so the page change waits. The dialog
 * comes through setDialog after construction, while the other collaborators are fixed by the
 * constructor.
 */
package no.bridadex.gobi.gui.main.activity;

import android.support.v4.app.DialogFragment;
import android.view.View;

import no.bridadex.gobi.gui.main.stories.MainListFragment;
import no.bridadex.gobi.sdk.camerascreen.CameraFragment;
import no.bridadex.gobi.view.LayeredPager;

public class CameraButtonClickListener implements View.OnClickListener {
    LayeredPager pager;
    MainListFragment overlayController;
    CameraFragment cameraPreviewController;
    MainActivity activity;
    DialogFragment dialog;

    public CameraButtonClickListener(CameraFragment cameraPreviewController, LayeredPager pager, MainListFragment overlayController, MainActivity activity) {
        this.cameraPreviewController = cameraPreviewController;
        this.pager = pager;
        this.overlayController = overlayController;
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // A stored dialog is optional: when set, its dismissAllowingStateLoss() is called before the page changes, and
        // with none this step is skipped.
        if (this.dialog != null) {
            this.dialog.dismissAllowingStateLoss();
        }
        // While flipping, the move is deferred rather than dropped: MainActivity's
        // resumeCameraIfPending, run from the camera's exit listener, later animates to page 0 and
        // clears the flag.
        if (!this.cameraPreviewController.isFlipping()) {
            this.pager.animateToPage(0);
        } else {
            this.activity.setResumeCameraPending(true);
        }
    }

    public void setDialog(DialogFragment dialog) {
        this.dialog = dialog;
    }
}
