/*
 * Offers each key-down event to registered KeyListeners before the default activity handling.
 */
package no.bridadex.gobi.input;

import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import java.util.HashSet;
import java.util.Set;

public abstract class KeyHandlingActivity extends AppCompatActivity implements KeyEventSource {
	/**
	 * A HashSet, so each listener appears only once and they are tried in no defined order.
	 */
	private Set<KeyListener> keyListeners = new HashSet<>(1);

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// The first listener that returns true ends the event. If none does, the event goes to the
		// superclass.
		for (KeyListener listener : keyListeners) {
			if (listener.onKey(keyCode, event)) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}
