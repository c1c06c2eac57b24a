/*
 * Dagger-style factory that builds a new FrequencyTracker on every get(), pulling the codec and
 * storage from their providers at that moment. Each tracker owns its own loader and counts, so
 * separate instances load and save independently; a() just delegates to get().
 */
package no.bridadex.gobi.manager.frequency;

public final class FrequencyTrackerFactory implements dagger.internal.Factory<FrequencyTracker> {
    private final javax.inject.Provider<FrequencyTracker.FrequencyCodec> codecProvider;
    private final javax.inject.Provider<FrequencyTracker.FrequencyStorage> storageProvider;

    public FrequencyTrackerFactory(javax.inject.Provider<FrequencyTracker.FrequencyCodec> codecProvider, javax.inject.Provider<FrequencyTracker.FrequencyStorage> storageProvider) {
        this.codecProvider = codecProvider;
        this.storageProvider = storageProvider;
    }

    public FrequencyTracker a() {
        return get();
    }

    @Override
    public FrequencyTracker get() {
        return newInstance(codecProvider, storageProvider);
    }

    public static FrequencyTracker newInstance(javax.inject.Provider<FrequencyTracker.FrequencyCodec> codecProvider, javax.inject.Provider<FrequencyTracker.FrequencyStorage> storageProvider) {
        // Providers are resolved here rather than in the factory constructor, so each new tracker
        // gets whatever codec and storage they supply at creation time.
        return new FrequencyTracker(codecProvider.get(), storageProvider.get());
    }

    public static FrequencyTrackerFactory create(javax.inject.Provider<FrequencyTracker.FrequencyCodec> codecProvider, javax.inject.Provider<FrequencyTracker.FrequencyStorage> storageProvider) {
        return new FrequencyTrackerFactory(codecProvider, storageProvider);
    }
}
