/*
 * Serializes sticker models into a JSON array string with one object per model. Each object holds
 * the type under sticker, the extra data under data, and x, y, w and h under position. An empty
 * list yields [].
 */
package no.bridadex.gobi.sticker.interactive;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

import no.bridadex.gobi.sticker.interactive.model.geometry.StickerRect;

final class StickerJsonWriter {

    private final Gson gson;

    StickerJsonWriter(Gson gson) {
        this.gson = gson;
    }

    String toJson(List<? extends InteractiveSticker2> models) {
        JsonArray stickerList = new JsonArray();
        HashMap<String, Object> cache = new HashMap<>();

        for (InteractiveSticker2 model : models) {
            // One map is reused for every model. Clearing it keeps one model's data out of the
            // next, and toJsonTree copies the map into a new tree before the next clear.
            cache.clear();
            model.putData(cache);
            JsonObject root = new JsonObject();
            root.addProperty("sticker", model.getType());
            root.add("data", gson.toJsonTree(cache));
            StickerRect position = model.getPosition();
            JsonObject rect = new JsonObject();
            rect.addProperty("x", position.getX());
            rect.addProperty("y", position.getY());
            rect.addProperty("w", position.getWidth());
            rect.addProperty("h", position.getHeight());
            root.add("position", rect);
            stickerList.add(root);
        }
        return stickerList.toString();
    }

}
