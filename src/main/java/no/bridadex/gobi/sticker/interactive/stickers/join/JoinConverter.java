/*
 * Builds a join sticker presenter from remote sticker data by reading the story name and wrapping
 * it in StoryData, a JoinSticker and a JoinPresenter.
 */
package no.bridadex.gobi.sticker.interactive.stickers.join;

import java.util.Map;

import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.sticker.interactive.StickerController;
import no.bridadex.gobi.sticker.interactive.converter.ConverterRegistry;
import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;
import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;

public class JoinConverter implements ConverterRegistry.StickerConverter {
    @Override
    public final String getType() {
        return JoinSticker.TYPE;
    }

    @Override
    public StickerController convert(InteractiveSticker sticker,
            StickerRect pos,
            Image imageMetadata) {
        Map<String, Object> data = sticker.getData();
        // Reads the same key that JoinSticker.putData writes; a missing entry gives a null story,
        // and a non-String value throws ClassCastException.
        String story = (String) data.get("story");

        StoryData storyData = new StoryData(story);
        JoinSticker joinSticker = new JoinSticker(pos, storyData);
        JoinPresenter presenter = new JoinPresenter(joinSticker);

        return presenter;
    }
}
