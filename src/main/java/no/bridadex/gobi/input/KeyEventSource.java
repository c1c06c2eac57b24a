package no.bridadex.gobi.input;

import android.view.KeyEvent;

/**
 * Implementors offer key events to listeners; a listener returning true consumes the event.
 */
public interface KeyEventSource {
	interface KeyListener {
		/**
		 * Called by KeyEventSource implementors to give KeyListener's a chance to handle a key event
		 * @param keyCode KeyEvent.KEYCODE_*
		 * @param event Additional metadata for the key event
		 * @return True if the event was handled, false if it was not
		 */
		boolean onKey(int keyCode, KeyEvent event);
	}
}
