/*
 * A join sticker model carrying its StoryData. After the base class writes its entries, putData
 * adds the story under "story", the key JoinConverter reads back.
 */
package no.bridadex.gobi.sticker.interactive.stickers.join;

import java.util.HashMap;

import no.bridadex.gobi.sticker.interactive.InteractiveSticker2;
import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;

public class JoinSticker extends InteractiveSticker2 {
    public static final String TYPE = "join";

    private StoryData data;
    public JoinSticker(StickerRect position, StoryData data) {
        super(position, TYPE);
        this.data = data;
    }

    public StoryData getData() {
        return data;
    }

    @Override
    public void putData(HashMap<String, Object> data) {
        super.putData(data);
        data.put("story", this.data.getStory());
    }
}
