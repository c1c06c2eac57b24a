/*
 * Supplies Gson through AppModule.provideGson with a null check. create() always returns one
 * shared factory, but each get() builds a new Gson because the module creates one per call.
 */
package no.bridadex.gobi.dagger;

public final class GsonFactory implements dagger.internal.Factory<com.google.gson.Gson> {
  private static final GsonFactory INSTANCE = new GsonFactory();

  public com.google.gson.Gson a() {
    return get();
  }

  public com.google.gson.Gson get() {
    return provideInstance();
  }

  public static com.google.gson.Gson provideInstance() {
    return proxyProvideGson();
  }

  public static GsonFactory create() {
    return INSTANCE;
  }

  /** Proxies {@link AppModule#provideGson()}. */
  public static com.google.gson.Gson proxyProvideGson() {
    // If provideGson() returns null, this throws NullPointerException with the given message.
    return dagger.internal.Preconditions.checkNotNull(
        AppModule.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
