package no.bridadex.gobi.util.callback;

import dagger.a.c_2;

import javax.a.a_2;

import no.bridadex.gobi.manager.frequency.FrequencyTracker;

public final class UnfollowGroupCallbackFactory implements c_2<UnfollowGroupCallback> {
  private final a_2<FrequencyTracker> provider;

  public UnfollowGroupCallbackFactory(a_2<FrequencyTracker> provider) {
    this.provider = provider;
  }

  @Override
  public UnfollowGroupCallback a() {
    // a() and get() behave identically.
    return get();
  }

  public UnfollowGroupCallback get() {
    return newUnfollowGroupCallback(provider);
  }

  /**
   * Every call builds a new callback, so a story set on one instance is never shared with another.
   */
  public static UnfollowGroupCallback newUnfollowGroupCallback(a_2<FrequencyTracker> provider) {
    return new UnfollowGroupCallback(provider.a());
  }

  public static UnfollowGroupCallbackFactory create(a_2<FrequencyTracker> provider) {
    return new UnfollowGroupCallbackFactory(provider);
  }
}
