/*
 * Sets the fragment's two injected fields by direct assignment, which works because both fields
 * are package-visible and this class is in the same package.
 */
package no.bridadex.gobi.gui.main.allstories;

import dagger.Lazy;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.manager.frequency.FrequencyTracker;

public final class AllStoriesFragmentInjector {
  public static void injectSession(AllStoriesFragment instance, Credentials session) {
    instance.session = session;
  }

  public static void injectApiClientProvider(
      AllStoriesFragment instance, Lazy<FrequencyTracker> apiClientProvider) {
    instance.apiClientProvider = apiClientProvider;
  }
}
