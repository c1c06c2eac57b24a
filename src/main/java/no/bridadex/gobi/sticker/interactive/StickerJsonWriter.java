package no.bridadex.gobi.sticker.interactive;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;

/**
 * Writes one JSON object per sticker, holding its type, its data map and its x, y, w, h.
 */
final class StickerJsonWriter {

    private final Gson gson;

    StickerJsonWriter(Gson gson) {
        this.gson = gson;
    }

    String toJson(List<? extends InteractiveSticker2> models) {
        JsonArray stickerList = new JsonArray();
        HashMap<String, Object> cache = new HashMap<>();

        for (InteractiveSticker2 model : models) {
            // One map is reused for every model, so it is cleared to keep entries from carrying
            // over.
            cache.clear();
            model.putData(cache);
            JsonObject root = new JsonObject();
            root.a("sticker", model.getType());
            root.a("data", gson.a(cache));
            StickerRect position = model.getPosition();
            JsonObject rect = new JsonObject();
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
