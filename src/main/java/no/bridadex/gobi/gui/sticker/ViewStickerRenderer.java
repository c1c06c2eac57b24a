/*
 * Renders sticker controllers into one ViewGroup: each controller attaches its own views using the
 * stored context and inflater, and clear() empties the whole container, including any views a
 * sticker did not add.
 */
package no.bridadex.gobi.gui.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.sticker.interactive.StickerController;

public class ViewStickerRenderer implements StickerPresenter.StickerRenderer {
	
	private final Context context;
	private final LayoutInflater inflater;
	private final ViewGroup container;
	
	public ViewStickerRenderer(Context context, LayoutInflater inflater, ViewGroup container) {
		this.context = context;
		this.inflater = inflater;
		this.container = container;
	}
	@Override
	public void renderSticker(Image image, StickerController stickerController) {
		stickerController.attach(context, inflater, container);
	}
	
	@Override
	public void clear() {
		container.removeAllViews();
	}
}
