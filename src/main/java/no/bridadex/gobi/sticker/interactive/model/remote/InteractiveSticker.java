/*
 * Carries a sticker as read from a remote response: a free-form data map, a position, and a type
 * string that Gson fills from the JSON key "sticker". toString prints all three fields.
 */
package no.bridadex.gobi.sticker.interactive.model.remote;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class InteractiveSticker {
    /**
     * Values are plain Objects, so converters such as the vote factory cast them to String before
     * parsing them.
     */
    private Map<String, Object> data;
    private Position position;
    @SerializedName("sticker")
    private String type;

    public Map<String, Object> getData() {
        return data;
    }

    public Position getPosition() {
        return position;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "InteractiveSticker{" +
                "data=" + data +
                ", position=" + position +
                ", type='" + type + '\'' +
                '}';
    }
}
