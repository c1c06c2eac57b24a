/*
 * Supplies the Context from one AppModule held per factory, with a null check on the result.
 * create() and get() work together: create() wraps a module, and each get() asks that module
 * again.
 */
package no.bridadex.gobi.dagger;

import android.content.Context;

public final class ContextFactory implements dagger.internal.Factory<Context> {
  /**
   * The module whose provideContext() every get() calls.
   */
  private final AppModule module;

  public ContextFactory(AppModule module) {
    this.module = module;
  }

  public Context a() {
    return get();
  }

  public Context get() {
    return provideInstance(module);
  }

  public static Context provideInstance(AppModule module) {
    return proxyProvideContext(module);
  }

  public static ContextFactory create(AppModule module) {
    return new ContextFactory(module);
  }

  /** Proxies {@link AppModule#provideContext()}. */
  public static Context proxyProvideContext(AppModule instance) {
    // If provideContext() returns null, this throws NullPointerException with the given message.
    return dagger.internal.Preconditions.checkNotNull(
        instance.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
