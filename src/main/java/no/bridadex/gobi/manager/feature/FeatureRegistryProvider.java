/*
 * Dagger factory for FeatureRegistry: get, createRegistry and newRegistry each build a new, empty
 * registry, so the shared INSTANCE never hands out one common registry.
 */
package no.bridadex.gobi.manager.feature;

public final class FeatureRegistryProvider implements dagger.internal.Factory<FeatureRegistry> {

  private static final FeatureRegistryProvider INSTANCE = new FeatureRegistryProvider();

  @Override
  public FeatureRegistry get() {
    return createRegistry();
  }

  public FeatureRegistry createRegistry() {
    return newRegistry();
  }

  public static FeatureRegistry newRegistry() {
    return new FeatureRegistry();
  }

  public static FeatureRegistryProvider getInstance() {
    return INSTANCE;
  }

}
