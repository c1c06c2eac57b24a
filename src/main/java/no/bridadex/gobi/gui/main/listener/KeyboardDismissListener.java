/*
 * Hides the soft keyboard for the held activity as soon as a touch gesture begins on the view,
 * without taking over the touch.
 */
package no.bridadex.gobi.gui.main.listener;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import no.bridadex.gobi.util.ViewUtils;

/**
 * A touch listener that hides the keyboard when a touch starts
 */
public class KeyboardDismissListener implements View.OnTouchListener {
    private final Activity activity;

    public KeyboardDismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ViewUtils.hideKeyboard(activity);
        }

        // Returning false leaves the event unconsumed, so the view's normal touch handling still
        // runs after the keyboard is hidden.
        return false;
    }
}
