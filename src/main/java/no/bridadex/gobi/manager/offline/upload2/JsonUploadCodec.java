package no.bridadex.gobi.manager.offline.upload2;

import com.google.gson.e;

import java.lang.reflect.Type;
import java.util.List;

public class JsonUploadCodec implements FailedUploadStore.UploadCodec {

    /**
     * The type token keeps the List<Upload> element type, which erasure would lose, so Gson builds
     * Upload elements.
     */
    private static final Type listType = new com.google.gson.c.a_2<List<Upload>>() { }.b();
    private final e gson;

    public JsonUploadCodec(e gson) {
        this.gson = gson;
    }

    @Override
    public String toJson(List<Upload> uploads) {
        return gson.b(uploads);
    }

    @Override
    public List<Upload> fromJson(String json) {
        return gson.a(json, listType);
    }
}
