/*
 * Base for dialog fragments that choose between full-screen window styles and system UI layout
 * flags. onCreate picks a style from the layout mode and whether the display's height-to-width
 * ratio exceeds 1.85, then looks up a dismiss listener on the target fragment and, failing that,
 * on the activity. onStart applies matching system UI visibility flags to the dialog window, and
 * onDismiss notifies the listener. setLayoutMode changes the style only if called before onCreate.
 */
package no.bridadex.gobi.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import timber.log.Timber;
import no.bridadex.gobi.R;

/**
 * Base dialog fragment class for full screen layouts.
 * Using this dialog gives you control over the status and navigation bars.
 */
abstract public class FullScreenDialogFragment extends DialogFragment {
    /**
     * False until onCreate runs; when true, the dialog gets the with-bars style regardless of the
     * layout mode.
     */
    boolean tallScreen;

    public enum LayoutMode { NORMAL, LAYOUT_FULLSCREEN_HIDE_STATUS_AND_TRANSPARENT_NAVIGATION, LAYOUT_WITH_BARS }

    public interface OnDismissListener {
        void onDismissed(FullScreenDialogFragment dialogFragment);
    }

    /**
     * Below API 21 setLayoutMode ignores its argument, so this default keeps the with-bars style
     * and only the layout-stable flag.
     */
    private LayoutMode layoutMode = LayoutMode.LAYOUT_WITH_BARS;
    private OnDismissListener dismissListener;


    /**
     * Customize the layout mode for the dialog view.
     * Only applies to devices running API level 21 (or above).
     *
     * @param layoutMode One of the values defined in {@link LayoutMode}
     */
    public void setLayoutMode(LayoutMode layoutMode) {
        if (Build.VERSION.SDK_INT >= 21) {
            this.layoutMode = layoutMode;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Any exception from showing, such as committing after state has been saved, is logged and
        // the dialog is simply not shown.
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            Timber.e(e, "Failed to show dialog %s with tag %s", getClass().getSimpleName(), tag);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored so that onStart() reuses this result instead of measuring the display again.
        tallScreen = isTallScreen();
        // style 2 is the no-title style, style 0 the normal one
        if(layoutMode != LayoutMode.LAYOUT_WITH_BARS && !tallScreen){
            // Reached only on screens that are not tall and in NORMAL or the hide-status mode;
            // NORMAL falls to the plain full-screen style.
            if(layoutMode == LayoutMode.LAYOUT_FULLSCREEN_HIDE_STATUS_AND_TRANSPARENT_NAVIGATION){
                setStyle(2, R.style.DialogFullScreenHideStatusAndTranslucentNavigationBar);
            } else {
                setStyle(2, R.style.DialogFullScreen);
            }

        } else {
            // Used for LAYOUT_WITH_BARS and for every mode on tall screens.
            setStyle(0, R.style.DialogFullScreenWithBars);
        }


        try {
            // Casting null succeeds, so when there is no target fragment the listener stays null
            // and the activity is tried next.
            dismissListener = (OnDismissListener) getTargetFragment();
        } catch (ClassCastException e) {
            Timber.i(e, "Target fragment does not implement OnDismissedListener");
        }

        if (dismissListener == null) {
            try {
                dismissListener = (OnDismissListener) getActivity();
            } catch (ClassCastException e) {
                Timber.i(e, "Activity does not implement OnDismissedListener");
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        Timber.d("Dismissing. Listener: %s", dismissListener);

        // Null when neither the target fragment nor the activity implements the interface;
        // dismissal then notifies no one.
        if (dismissListener != null) {
            dismissListener.onDismissed(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            // Zero remains for tall screens in NORMAL or hide-status mode, so no layout flags are
            // set for them.
            int uiFlags = 0;
            if(layoutMode == LayoutMode.LAYOUT_FULLSCREEN_HIDE_STATUS_AND_TRANSPARENT_NAVIGATION && !tallScreen){
                // Lets the content lay out beneath the navigation bar while keeping a stable
                // layout.
                uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

            } else if(layoutMode == LayoutMode.NORMAL && !tallScreen) {
                // NORMAL also adds LAYOUT_FULLSCREEN so the content extends beneath the status bar
                // as well.
                uiFlags =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            } else if (layoutMode == LayoutMode.LAYOUT_WITH_BARS){
                uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }
            dialog.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        }
    }

    private boolean isTallScreen() {
        // A 2160×1080 pixel display gives 2.0 and counts as tall, while 1920×1080 gives about 1.78
        // and does not.
        return screenRatio() > 1.85F;
    }

    private float screenRatio() {
        // The cast to float avoids integer division, which would turn 1920/1080 into 1.
        float screenRatio = (float)Resources.getSystem().getDisplayMetrics().heightPixels / Resources.getSystem().getDisplayMetrics().widthPixels;
        Timber.d("Screen ratio %s", screenRatio);
        return screenRatio;
    }
}
