/*
 * Supplies the GobiApi service through AppModule.provideApiService and rejects a null result. The
 * class caches nothing, so each get() calls ApiClient.getService() again.
 */
package no.bridadex.gobi.dagger;

import no.bridadex.gobi.api.events.GobiApi;

public final class ApiServiceFactory implements dagger.internal.Factory<GobiApi> {
  private static final ApiServiceFactory INSTANCE = new ApiServiceFactory();

  /**
   * Same result as get().
   */
  public GobiApi a() {
    return get();
  }

  public GobiApi get() {
    return provideInstance();
  }

  public static GobiApi provideInstance() {
    return proxyProvideApiService();
  }

  /** Proxies {@link AppModule#provideApiService()}. */
  public static GobiApi proxyProvideApiService() {
    // If the module returns null, this throws NullPointerException with the given message.
    return dagger.internal.Preconditions.checkNotNull(
        AppModule.provideApiService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
