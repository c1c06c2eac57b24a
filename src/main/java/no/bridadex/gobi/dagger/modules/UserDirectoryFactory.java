/*
 * Supplies the directory for the user by reading a Context and Credentials from their providers on
 * each get() and calling PreferencesModule.provideUserDirectory, which may create the directory on
 * disk. Failures there propagate out of get() as exceptions: an empty username, a failed mkdir, or
 * an existing file at that path. A null result would fail checkNotNull.
 */
package no.bridadex.gobi.dagger.modules;

import android.content.Context;

import java.io.File;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import no.bridadex.gobi.auth.Credentials;

public final class UserDirectoryFactory implements Factory<File> {
  private final Provider<Context> contextProvider;

  private final Provider<Credentials> userInfoProvider;

  public UserDirectoryFactory(Provider<Context> contextProvider, Provider<Credentials> userInfoProvider) {
    this.contextProvider = contextProvider;
    this.userInfoProvider = userInfoProvider;
  }

  @Override
  public File get() {
    // Nothing is cached, so each call repeats the existence check and the possible mkdir.
    return provideUserDirectory(contextProvider, userInfoProvider);
  }

  public static File provideUserDirectory(Provider<Context> contextProvider,
      Provider<Credentials> userInfoProvider) {
    return provideUserDirectory(contextProvider.get(), userInfoProvider.get());
  }

  public static UserDirectoryFactory create(Provider<Context> contextProvider,
      Provider<Credentials> userInfoProvider) {
    return new UserDirectoryFactory(contextProvider, userInfoProvider);
  }

  public static File provideUserDirectory(Context c, Credentials credentials) {
    return Preconditions.checkNotNull(
        PreferencesModule.provideUserDirectory(c, credentials), "Cannot return null from a non-@Nullable @Provides method");
  }
}
