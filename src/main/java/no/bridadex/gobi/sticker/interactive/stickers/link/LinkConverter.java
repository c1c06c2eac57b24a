/*
 * Builds a link presenter from remote sticker data by reading the text, url and preview url and
 * wrapping them in LinkData, a LinkSticker and a LinkPresenter.
 */
package no.bridadex.gobi.sticker.interactive.stickers.link;

import java.util.Map;

import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.sticker.interactive.StickerController;
import no.bridadex.gobi.sticker.interactive.converter.ConverterRegistry;
import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;
import no.bridadex.gobi.sticker.interactive.model.remote.InteractiveSticker;

public class LinkConverter implements ConverterRegistry.StickerConverter {

    @Override
    public final String getType() {
        return LinkSticker.TYPE;
    }

    @Override
    public StickerController convert(InteractiveSticker sticker, StickerRect pos, Image imageMetadata) {
        Map<String, Object> data = sticker.getData();
        String text = (String) data.get("text");
        String url = (String) data.get("url");
        String previewUrl = (String) data.get("previewurl");

        // The String overload is chosen, so the preview starts as one completed status 1 state. An
        // empty "previewurl", which LinkSticker writes for a missing url, is still passed on for
        // loading.
        LinkData linkData = new LinkData(url, text, previewUrl);
        LinkSticker testSticker = new LinkSticker(pos, linkData);
        LinkPresenter presenter = new LinkPresenter(testSticker);

        return presenter;
    }

}
