package no.bridadex.gobi.dagger;

public final class GsonFactory implements dagger.a.c_2<com.google.gson.e> {
  private static final GsonFactory INSTANCE = new GsonFactory();

  @Override
  public com.google.gson.e a() {
    return get();
  }

  public com.google.gson.e get() {
    return provideInstance();
  }

  public static com.google.gson.e provideInstance() {
    return proxyProvideGson();
  }

  /**
   * Always returns the same factory, but each get() builds a new instance through
   * AppModule.provideGson.
   */
  public static GsonFactory create() {
    return INSTANCE;
  }

  /** Proxies {@link AppModule#provideGson()}. */
  public static com.google.gson.e proxyProvideGson() {
    return dagger.a.f.a(
        AppModule.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
