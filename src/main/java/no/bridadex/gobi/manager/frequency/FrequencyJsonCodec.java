/*
 * Converts lists of StoryCount records to and from a JSON array with the supplied Gson, serving as
 * the codec FrequencyTracker uses between its in-memory counts and storage.
 */
package no.bridadex.gobi.manager.frequency;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

/**
 * Decodes/encodes JSON.
 */
public class FrequencyJsonCodec implements FrequencyTracker.FrequencyCodec {
    private static final Type listType = new TypeToken<List<FrequencyTracker.StoryCount>>() {}.getType();
    private final Gson gson;

    public FrequencyJsonCodec(Gson gson) {
        this.gson = gson;
    }

    @Override
    public String encode(List<FrequencyTracker.StoryCount> counts) {
        return gson.toJson(counts);
    }

    @Override
    public List<FrequencyTracker.StoryCount> decode(String json) {
        // Gson yields null for empty input, such as a freshly created empty file, so that case
        // becomes an empty immutable list instead.
        List<FrequencyTracker.StoryCount> counts = gson.fromJson(json, listType);
        if (counts == null) {
            counts = Collections.emptyList();
        }
        return counts;
    }
}
