/*
 * Each static method writes one dependency into the matching package-private field of a
 * MainListFragment, one method per field, so all four must run before the fragment reads those
 * fields.
 */
package no.bridadex.gobi.gui.main.stories;

import dagger.Lazy;
import javax.inject.Provider;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.manager.frequency.FrequencyTracker;
import no.bridadex.gobi.manager.offline.upload2.OfflineUploadQueue;
import no.bridadex.gobi.util.callback.UnfollowGroupCallback;

public final class MainListFragmentInjector {
  public static void injectUploadManager(MainListFragment instance, OfflineUploadQueue uploadManager) {
    instance.uploadManager = uploadManager;
  }

  /**
   * The FrequencyTracker is stored as a Lazy, so this assignment does not build the tracker
   * itself.
   */
  public static void injectManagerProvider(MainListFragment instance, Lazy<FrequencyTracker> managerProvider) {
    instance.managerProvider = managerProvider;
  }

  public static void injectSessionStore(MainListFragment instance, Credentials sessionStore) {
    instance.sessionStore = sessionStore;
  }

  public static void injectCacheProvider(MainListFragment instance, Provider<UnfollowGroupCallback> cacheProvider) {
    instance.cacheProvider = cacheProvider;
  }
}
