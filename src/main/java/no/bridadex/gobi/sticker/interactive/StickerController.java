/*
 * Holds one sticker model and builds its view inside a parent, with behaviour set by the mode:
 * EDIT, INTERACT (the default) or VIEW. Subclasses supply the content view. attach wraps it in a
 * gesture layout in edit mode, tags it with the model, adds it to the parent and places it. The
 * scale and rotate flags are read only while wrapping, so they must be set before attach.
 */
package no.bridadex.gobi.sticker.interactive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import no.bridadex.gobi.view.GestureTransformLayout;

public abstract class StickerController<T extends InteractiveSticker2> {
	private T sticker;

	private Mode mode = Mode.INTERACT;
	protected boolean scaleEnabled = true;
	protected boolean rotateEnabled = true;
	private View view;

	public StickerController(T sticker) {
		this.sticker = sticker;
	}

	public void clearView() {
		view = null;
	}

	public final View attach(Context context, LayoutInflater inflater, final ViewGroup parent) {
		View contentView = createContentView(context, inflater, parent);
		final View view = isEditMode() ?
				wrapInLayout(context, inflater, parent, contentView) : contentView;
		// The tag is how StickerSerializer.serialize finds this model and writes the view's
		// current position back into it.
		StickerSerializer.setModelTag(view, getSticker());

		this.view = view;

		parent.addView(view);

		if (isEditMode()) {
			// A new edit-mode sticker starts offset by a quarter of the parent's size (270 and 480
			// px in a 1080 by 1920 parent) instead of at its stored position.
			view.setTranslationX(parent.getWidth() * 0.25f);
			view.setTranslationY(parent.getHeight() * 0.25f);
		}
		else {
			view.setVisibility(View.INVISIBLE);
			// Placement is deferred with post and the view is kept invisible until then, because
			// applyModel works from the parent's and view's sizes.
			parent.post(new Runnable() {
				@Override
				public void run() {
					StickerSerializer.applyModel(view, parent, getSticker().getPosition());
					if (isInteractMode() || isEditMode()) {
						// In interact mode the view starts 0.15 below its applied scale and
						// animates back with an overshoot, for example from 0.85 back to 1.0.
						view.setScaleX(view.getScaleX() - 0.15f);
						view.setScaleY(view.getScaleY() - 0.15f);
						view.animate()
								.scaleXBy(0.15f)
								.scaleYBy(0.15f)
								.setInterpolator(new OvershootInterpolator())
								.start();
					}
					view.setVisibility(View.VISIBLE);
				}
			});
		}
		return view;
	}

	protected View wrapInLayout(Context context, LayoutInflater inflater, ViewGroup parent,
								View contentView) {
		GestureTransformLayout letterLayout = new GestureTransformLayout(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		letterLayout.setLayoutParams(lp);
		letterLayout.addView(contentView);
		letterLayout.setRotateEnabled(rotateEnabled);
		letterLayout.setScaleEnabled(scaleEnabled);
		return letterLayout;
	}

	protected abstract View createContentView(Context context, LayoutInflater inflater,
											  ViewGroup parent);

	public T getSticker() {
		return sticker;
	}

	public final boolean isEditMode() {
		return mode == Mode.EDIT;
	}

	public final void enterEditMode() {
		mode = Mode.EDIT;
	}

	public final void enterViewMode() {
		mode = Mode.VIEW;
	}

	public final void enterInteractMode() {
		mode = Mode.INTERACT;
	}

	public final boolean isInteractMode() {
		return mode == Mode.INTERACT;
	}

	public enum Mode {
		EDIT, INTERACT, VIEW
	}
}
