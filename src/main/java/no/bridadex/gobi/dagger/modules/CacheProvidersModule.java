/*
 * Static provider methods that build the two collaborators of FrequencyTracker: a JSON codec that
 * wraps the given Gson, and a file storage that wraps the given File.
 */
package no.bridadex.gobi.dagger.modules;

import com.google.gson.Gson;

import java.io.File;

import no.bridadex.gobi.manager.frequency.FrequencyJsonCodec;
import no.bridadex.gobi.manager.frequency.FrequencyTracker;
import no.bridadex.gobi.manager.frequency.RecentsFileStorage;

public abstract class CacheProvidersModule {
    static FrequencyTracker.FrequencyCodec provideGsonCache(Gson gson) {
        return new FrequencyJsonCodec(gson);
    }

    static FrequencyTracker.FrequencyStorage provideFileCache(File file) {
        return new RecentsFileStorage(file);
    }
}
