/*
 * Forwards window insets from a parent to every direct child of the wrapped group, so each child
 * receives the same insets whatever its siblings do with them.
 */
package no.bridadex.gobi.gui.insets;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

/**
 * Dispatches window insets to children.
 */
public class InsetsDispatcher implements View.OnApplyWindowInsetsListener {
	ViewGroup group;

	public InsetsDispatcher(ViewGroup group) {
		this.group = group;
	}

	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
		int numChildren = group.getChildCount();
		for (int i = 0; i < numChildren; i++) {
			View child = group.getChildAt(i);
			child.dispatchApplyWindowInsets(insets);
		}
		// Returns the original insets, so nothing the children consume changes the value handed
		// back to the framework.
		return insets;
	}
}
