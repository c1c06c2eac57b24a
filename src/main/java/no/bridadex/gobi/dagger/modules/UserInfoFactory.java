/*
 * Supplies Credentials by taking a Context from the provider on each get() and calling the static
 * PreferencesModule.provideUserInfo, which reads the stored token and username. No module instance
 * is held because that method is static, and the result is null-checked.
 */
package no.bridadex.gobi.dagger.modules;

import android.content.Context;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import no.bridadex.gobi.auth.Credentials;

public final class UserInfoFactory implements Factory<Credentials> {
  private final Provider<Context> contextProvider;

  public UserInfoFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Credentials get() {
    // A new Credentials is built on each call, reflecting the stored values at that time.
    return provideUserInfo(contextProvider);
  }

  public static Credentials provideUserInfo(Provider<Context> contextProvider) {
    return provideUserInfo(contextProvider.get());
  }

  public static UserInfoFactory create(Provider<Context> contextProvider) {
    return new UserInfoFactory(contextProvider);
  }

  public static Credentials provideUserInfo(Context context) {
    return Preconditions.checkNotNull(
        PreferencesModule.provideUserInfo(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
