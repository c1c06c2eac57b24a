/*
 * Adapts a supplied Gson instance to the store's codec, writing the whole upload list as one JSON
 * array and reading it back with its full generic type.
 */
package no.bridadex.gobi.manager.offline.upload2;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

public class JsonUploadCodec implements FailedUploadStore.UploadCodec {

    /**
     * The TypeToken keeps the element type, so Gson builds Upload objects rather than generic
     * maps.
     */
    private static final Type listType = new com.google.gson.reflect.TypeToken<List<Upload>>() { }.getType();
    private final Gson gson;

    public JsonUploadCodec(Gson gson) {
        this.gson = gson;
    }

    @Override
    public String toJson(List<Upload> uploads) {
        return gson.toJson(uploads);
    }

    @Override
    public List<Upload> fromJson(String json) {
        return gson.fromJson(json, listType);
    }
}
