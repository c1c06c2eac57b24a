/*
 * Builds a like/dislike presenter from remote sticker data by parsing the like and dislike counts
 * and wrapping them in a LikeDislikeSticker.
 */
package no.bridadex.gobi.sticker.interactive.stickers.likedislike;

import java.util.Map;

import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.sticker.interactive.StickerController;
import no.bridadex.gobi.sticker.interactive.converter.ConverterRegistry;
import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;
import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;

public class LikeDislikeConverter implements ConverterRegistry.StickerConverter {
    @Override
    public final String getType() {
        return LikeDislikeSticker.TYPE;
    }

    @Override
    public StickerController convert(InteractiveSticker sticker, StickerRect pos, Image imageMetadata) {
        Map<String, Object> data = sticker.getData();
        String text = (String) data.get("text");
        String likes = (String) data.get("likes");
        String dislikes = (String) data.get("dislikes");

        // Integer.valueOf throws NumberFormatException for a null or non-numeric count, such as a
        // missing "likes" entry; values "12" and "3" give 12 likes and 3 dislikes.
        LikeDislikeData likeDislikeData = new LikeDislikeData(Integer.valueOf(likes), Integer.valueOf(dislikes));
        LikeDislikeSticker likeDislikeSticker = new LikeDislikeSticker(pos, likeDislikeData);
        LikeDislikePresenter presenter = new LikeDislikePresenter(likeDislikeSticker);

        return presenter;
    }

}
