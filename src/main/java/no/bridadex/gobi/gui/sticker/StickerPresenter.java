/*
 * Defines the presenter contract for attaching an image's stickers and clearing them, plus the
 * renderer callback a presenter draws controllers through.
 */
package no.bridadex.gobi.gui.sticker;

import java.util.List;

import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.sticker.interactive.StickerController;

public interface StickerPresenter {

    void loadImages(List<Image> images, boolean newList);

    void attachStickers(Image image);

    void clear();

    interface StickerRenderer {

		void renderSticker(Image image, StickerController controller);
		
		void clear();
	}
	
	void setRenderer(StickerRenderer renderer);
}
