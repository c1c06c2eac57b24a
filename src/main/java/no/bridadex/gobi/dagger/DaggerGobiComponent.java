/*
 * Implements GobiComponent by holding one provider for the OkHttp client and one for the feature
 * registry. create() is the only way in from outside, because both constructors are private and
 * the builder has no setters. Both providers are wrapped in DoubleCheck, which memoizes the first
 * get(). As a result, okHttpClient(), featureManager() and every injected StoryImageFragment share
 * the same client and registry.
 */
package no.bridadex.gobi.dagger;

import no.bridadex.gobi.gui.story3.StoryImageFragment;
import no.bridadex.gobi.gui.story3.StoryViewerInjector;
import no.bridadex.gobi.manager.feature.FeatureRegistry;
import no.bridadex.gobi.manager.feature.FeatureRegistryProvider;

import okhttp3.OkHttpClient;

public final class DaggerGobiComponent implements GobiComponent {
  private javax.inject.Provider<OkHttpClient> okHttpClientProvider;
  private javax.inject.Provider<FeatureRegistry> featureManagerProvider;

  private DaggerGobiComponent(Builder builder) {
    initialize(builder);
  }

  public static GobiComponent create() {
    return new Builder().build();
  }

  private void initialize(final Builder builder) {

    // OkHttpClientFactory builds a new client on every call; DoubleCheck makes that happen only on
    // the first get(), and later calls reuse that client.
    this.okHttpClientProvider = dagger.internal.DoubleCheck.provider(OkHttpClientFactory.create());
    // Also memoized, so the registry is fetched from FeatureRegistryProvider once.
    this.featureManagerProvider = dagger.internal.DoubleCheck.provider(FeatureRegistryProvider.getInstance());
  }

  @Override
  public OkHttpClient okHttpClient() {
    return okHttpClientProvider.get();
  }

  @Override
  public FeatureRegistry featureManager() {
    return featureManagerProvider.get();
  }

  @Override
  public void inject(StoryImageFragment storyImageFragment) {
    injectStoryImageFragment(storyImageFragment);
  }

  /**
   * Both fields are filled from the providers on each call, whatever get() returns at that moment.
   */
  private StoryImageFragment injectStoryImageFragment(StoryImageFragment instance) {
    // The fragment is given the client first and then the registry.
    StoryViewerInjector.setClient(instance, okHttpClientProvider.get());
    StoryViewerInjector.setFeatureManager(instance, featureManagerProvider.get());
    return instance;
  }

  public static final class Builder {
    /**
     * Private, so only create() can obtain a builder.
     */
    private Builder() {}

    public GobiComponent build() {
      return new DaggerGobiComponent(this);
    }
  }
}
