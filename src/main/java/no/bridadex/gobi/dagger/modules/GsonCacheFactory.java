/*
 * Supplies a FrequencyCodec by taking a Gson from the injected provider on each get() and passing
 * it to CacheProvidersModule.provideGsonCache. A null result fails checkNotNull with an exception
 * rather than being returned.
 */
package no.bridadex.gobi.dagger.modules;

import com.google.gson.Gson;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import no.bridadex.gobi.manager.frequency.FrequencyTracker;

public final class GsonCacheFactory implements Factory<FrequencyTracker.FrequencyCodec> {
  private final Provider<Gson> gsonProvider;

  public GsonCacheFactory(Provider<Gson> gsonProvider) {
    this.gsonProvider = gsonProvider;
  }

  @Override
  public FrequencyTracker.FrequencyCodec get() {
    // Nothing is cached: every call reads the provider again and builds a new FrequencyJsonCodec.
    return provideGsonCache(gsonProvider);
  }

  public static FrequencyTracker.FrequencyCodec provideGsonCache(Provider<Gson> gsonProvider) {
    return provideGsonCache(gsonProvider.get());
  }

  public static GsonCacheFactory create(Provider<Gson> gsonProvider) {
    return new GsonCacheFactory(gsonProvider);
  }

  public static FrequencyTracker.FrequencyCodec provideGsonCache(Gson gson) {
    return Preconditions.checkNotNull(
        CacheProvidersModule.provideGsonCache(gson), "Cannot return null from a non-@Nullable @Provides method");
  }
}
