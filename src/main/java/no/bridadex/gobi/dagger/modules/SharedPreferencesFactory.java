/*
 * Supplies the SharedPreferences for the user by fetching a Context and Credentials from their
 * providers on every get() and passing both to the held PreferencesModule instance. The module's
 * result goes through checkNotNull, so a null preferences object ends in an exception rather than
 * reaching the injection site.
 */
package no.bridadex.gobi.dagger.modules;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import no.bridadex.gobi.auth.Credentials;

public final class SharedPreferencesFactory implements Factory<SharedPreferences> {
  /**
   * An instance is needed because providePreferences is not static on PreferencesModule.
   */
  private final PreferencesModule module;

  private final Provider<Context> contextProvider;

  private final Provider<Credentials> userInfoProvider;

  public SharedPreferencesFactory(PreferencesModule module, Provider<Context> contextProvider,
      Provider<Credentials> userInfoProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.userInfoProvider = userInfoProvider;
  }

  @Override
  public SharedPreferences get() {
    return providePreferences(module, contextProvider, userInfoProvider);
  }

  public static SharedPreferences providePreferences(PreferencesModule module,
      Provider<Context> contextProvider, Provider<Credentials> userInfoProvider) {
    // Both providers are read on each call, so the preferences follow whatever Credentials the
    // credentials provider yields at that moment, and the username from it picks the preferences
    // file.
    return providePreferences(module, contextProvider.get(), userInfoProvider.get());
  }

  public static SharedPreferencesFactory create(PreferencesModule module,
      Provider<Context> contextProvider, Provider<Credentials> userInfoProvider) {
    return new SharedPreferencesFactory(module, contextProvider, userInfoProvider);
  }

  public static SharedPreferences providePreferences(PreferencesModule instance, Context context,
      Credentials credentials) {
    return Preconditions.checkNotNull(
        instance.providePreferences(context, credentials), "Cannot return null from a non-@Nullable @Provides method");
  }
}
