/*
 * Builds UnfollowGroupCallback instances for Dagger through the Factory interface. get() makes a
 * new callback on every call and asks the Provider for a FrequencyTracker each time, so callbacks
 * never share a story set through setStory.
 */
package no.bridadex.gobi.util.callback;

import dagger.internal.Factory;

import javax.inject.Provider;

import no.bridadex.gobi.manager.frequency.FrequencyTracker;

public final class UnfollowGroupCallbackFactory implements Factory<UnfollowGroupCallback> {
  private final Provider<FrequencyTracker> provider;

  public UnfollowGroupCallbackFactory(Provider<FrequencyTracker> provider) {
    this.provider = provider;
  }

  public UnfollowGroupCallback a() {
    return get();
  }

  @Override
  public UnfollowGroupCallback get() {
    return newUnfollowGroupCallback(provider);
  }

  public static UnfollowGroupCallback newUnfollowGroupCallback(Provider<FrequencyTracker> provider) {
    return new UnfollowGroupCallback(provider.get());
  }

  /**
   * Wraps the given provider; no callback is built until get is called.
   */
  public static UnfollowGroupCallbackFactory create(Provider<FrequencyTracker> provider) {
    return new UnfollowGroupCallbackFactory(provider);
  }
}
