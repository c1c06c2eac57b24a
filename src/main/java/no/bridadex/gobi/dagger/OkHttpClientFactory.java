/*
 * Supplies an OkHttpClient from OkHttpModule.createOkHttpClient, checked for null. create()
 * returns one shared factory instance. Each get() builds a new client; DaggerGobiComponent limits
 * this to one client by wrapping the factory in DoubleCheck.
 */
package no.bridadex.gobi.dagger;

import okhttp3.OkHttpClient;

public final class OkHttpClientFactory implements dagger.internal.Factory<OkHttpClient> {
  private static final OkHttpClientFactory INSTANCE = new OkHttpClientFactory();

  public OkHttpClient a() {
    return get();
  }

  public OkHttpClient get() {
    return provideInstance();
  }

  public static OkHttpClient provideInstance() {
    return proxyCreateOkHttpClient();
  }

  public static OkHttpClientFactory create() {
    return INSTANCE;
  }

  /** Proxies {@link OkHttpModule#createOkHttpClient()}. */
  public static OkHttpClient proxyCreateOkHttpClient() {
    // If the module returns null, this throws NullPointerException with the given message.
    return dagger.internal.Preconditions.checkNotNull(
        OkHttpModule.createOkHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
