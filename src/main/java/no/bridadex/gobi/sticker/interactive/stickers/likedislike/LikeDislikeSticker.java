/*
 * A like/dislike sticker model carrying its counts. After the base class writes its entries,
 * putData appends the counts under "likes" and "dislikes" as boxed Integer values.
 */
package no.bridadex.gobi.sticker.interactive.stickers.likedislike;

import java.util.HashMap;

import no.bridadex.gobi.sticker.interactive.InteractiveSticker2;
import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;

public class LikeDislikeSticker extends InteractiveSticker2 {
    public static final String TYPE = "likeDislike";

    private LikeDislikeData data;
    public LikeDislikeSticker(StickerRect position, LikeDislikeData data) {
        super(position, TYPE);
        this.data = data;
    }

    public LikeDislikeData getData() {
        return data;
    }

    @Override
    public void putData(HashMap<String, Object> data) {
        super.putData(data);
        data.put("likes", this.data.getLikes());
        data.put("dislikes", this.data.getDislikes());
    }
}
