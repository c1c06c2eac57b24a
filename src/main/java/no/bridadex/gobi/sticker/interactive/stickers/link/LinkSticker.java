/*
 * A link sticker model carrying its LinkData. putData saves the text, the url and the preview url
 * of the stream's last state, under the keys LinkConverter reads.
 */
package no.bridadex.gobi.sticker.interactive.stickers.link;

import java.util.HashMap;

import no.bridadex.gobi.sticker.interactive.InteractiveSticker2;
import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;

public class LinkSticker extends InteractiveSticker2 {
    public static final String TYPE = "link2";

    private LinkData data;
    public LinkSticker(StickerRect position, LinkData data) {
        super(position, TYPE);
        this.data = data;

    }

    public LinkData getData() {
        return data;
    }

    @Override
    public void putData(HashMap<String, Object> data) {
        super.putData(data);

        data.put("text", this.data.getText());
        data.put("url", this.data.getUrl());
        // toBlocking().last() waits for the stream to complete and throws NoSuchElementException
        // if it emitted nothing. A null url, as from LinkPreview(int), is saved as "".
        String previewUrl = this.data.getPreviewObservable().toBlocking().last().getPreviewUrl();
        data.put("previewurl", previewUrl == null ? "" : previewUrl);
    }
}
