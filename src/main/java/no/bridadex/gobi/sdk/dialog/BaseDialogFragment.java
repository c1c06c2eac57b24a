/*
 * A base class for frameless dialogs. onCreate sets the no-frame style with CustomViewDialogStyle,
 * and the final onCreateDialog builds an AppCompatDialog from that theme with an empty title.
 * onStart then sizes and centers the window, dims what is behind it, makes its background
 * transparent and lets a touch outside cancel it. show and dismiss are wrapped so that their
 * exceptions do not reach the caller.
 */
package no.bridadex.gobi.sdk.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import timber.log.Timber;

import no.bridadex.gobi.R;

public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * A single static transparent drawable is shared as the window background by every dialog of
     * this type.
     */
    private static final ColorDrawable transparentBackground = new ColorDrawable(Color.TRANSPARENT);
    private boolean dimBackground = true;
    /**
     * Used only while dimBackground is true, where 0 means no dimming and 1 means fully dark
     * behind the dialog.
     */
    private float dimAmount = 0.6f;
    private boolean cancelOnTouchOutside = true;
    /**
     * With these defaults the dialog spans the screen width and is as tall as its content.
     */
    private int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // style 2: dialog without frame
        setStyle(2, R.style.CustomViewDialogStyle);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme returns the theme passed to setStyle in onCreate, so the dialog takes
        // CustomViewDialogStyle.
        Dialog dialog = new android.support.v7.app.AppCompatDialog(getContext(), getTheme());
        dialog.setTitle("");
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Window settings are reapplied after super.onStart() every time onStart runs. A null dialog or window
        // is logged and nothing is changed.
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.CENTER);
                window.setLayout(dialogWidth, dialogHeight);
                if (dimBackground) {
                    window.setDimAmount(dimAmount);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
                window.setBackgroundDrawable(transparentBackground);
            } else {
                Timber.e("Window is null for dialog with tag %s", getTag());
            }
        } else {
            Timber.e("Dialog is null for dialog with tag %s", getTag());
        }
    }

    @Override
    public final void show(FragmentManager manager, String tag) {
        try {
            // a failure to show is logged instead of thrown
            super.show(manager, tag);
        } catch (Exception e) {
            Timber.e(e, "Failed to show dialog %s with tag %s", this.getClass().getSimpleName(), tag);
        }
    }

    @SuppressWarnings("EmptyCatchBlock")
    @Override
    public void dismiss() {
        try {
            // dismissing in an invalid state is ignored
            super.dismiss();
        } catch (IllegalStateException e) {
        }
    }

}
