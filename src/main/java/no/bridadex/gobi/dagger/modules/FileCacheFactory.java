/*
 * Supplies a FrequencyStorage by taking a File from the injected provider on each get() and
 * passing it to CacheProvidersModule.provideFileCache. The result goes through
 * Preconditions.checkNotNull, so a null from the module method throws an exception carrying the
 * message instead of reaching the caller.
 */
package no.bridadex.gobi.dagger.modules;

import java.io.File;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import no.bridadex.gobi.manager.frequency.FrequencyTracker;

public final class FileCacheFactory implements Factory<FrequencyTracker.FrequencyStorage> {
  private final Provider<File> fileProvider;

  public FileCacheFactory(Provider<File> fileProvider) {
    this.fileProvider = fileProvider;
  }

  @Override
  public FrequencyTracker.FrequencyStorage get() {
    // Nothing is cached here: each call reads the provider again, and the module builds a new
    // RecentsFileStorage.
    return provideFileCache(fileProvider);
  }

  public static FrequencyTracker.FrequencyStorage provideFileCache(Provider<File> fileProvider) {
    return provideFileCache(fileProvider.get());
  }

  public static FileCacheFactory create(Provider<File> fileProvider) {
    return new FileCacheFactory(fileProvider);
  }

  public static FrequencyTracker.FrequencyStorage provideFileCache(File file) {
    return Preconditions.checkNotNull(
        CacheProvidersModule.provideFileCache(file), "Cannot return null from a non-@Nullable @Provides method");
  }
}
