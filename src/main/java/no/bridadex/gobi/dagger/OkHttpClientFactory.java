package no.bridadex.gobi.dagger;

import okhttp3.x;

public final class OkHttpClientFactory implements dagger.a.c_2<x> {
  private static final OkHttpClientFactory INSTANCE = new OkHttpClientFactory();

  @Override
  public x a() {
    return get();
  }

  public x get() {
    return provideInstance();
  }

  /**
   * Every call builds a new client through OkHttpModule; this factory caches nothing.
   */
  public static x provideInstance() {
    return proxyCreateOkHttpClient();
  }

  public static OkHttpClientFactory create() {
    return INSTANCE;
  }

  /** Proxies {@link OkHttpModule#createOkHttpClient()}. */
  public static x proxyCreateOkHttpClient() {
    return dagger.a.f.a(
        OkHttpModule.createOkHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
