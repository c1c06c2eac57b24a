package no.bridadex.gobi.sticker.interactive;

import com.google.gson.e;
import com.google.gson.g;
import com.google.gson.l;

import java.util.HashMap;
import java.util.List;

import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;

/**
 * Writes one JSON object per sticker, holding its type, its data map and its x, y, w, h.
 */
final class StickerJsonWriter {

    private final e gson;

    StickerJsonWriter(e gson) {
        this.gson = gson;
    }

    String toJson(List<? extends InteractiveSticker2> models) {
        g stickerList = new g();
        HashMap<String, Object> cache = new HashMap<>();

        for (InteractiveSticker2 model : models) {
            // One map is reused for every model, so it is cleared to keep entries from carrying
            // over.
            cache.clear();
            model.putData(cache);
            l root = new l();
            root.a("sticker", model.getType());
            root.a("data", gson.a(cache));
            StickerRect position = model.getPosition();
            l rect = new l();
            rect.a("x", position.getX());
            rect.a("y", position.getY());
            rect.a("w", position.getWidth());
            rect.a("h", position.getHeight());
            root.a("position", rect);
            stickerList.a(root);
        }
        return stickerList.toString();
    }

}
