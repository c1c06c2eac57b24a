package no.bridadex.gobi.util.sticker;

import android.widget.ImageView;

import java.util.List;

import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;

/**
 * API for loading background-images and stickers
 */
public interface StickerLoaderApi {

    /**
     * Load image from given URL into ImageView, include stickers
     * @param imageView ImageView to load to
     * @param imageUrl Image URL to load
     * @param stickers List of stickers to use, may be NULL or empty
     */
    void loadStickers(ImageView imageView, String imageUrl, List<InteractiveSticker> stickers);
}
