/*
 * Static setters that store each dependency into the matching package-private MainActivity field,
 * one method per field, with no checks, so a null is stored as given. The activity relies on these
 * fields being filled before use: stickerManager at bus registration in onCreate, credentials in
 * checkCredentials and loadFeatures, featureManager when features are enabled, and uploadManager
 * when an invalid login is cleared.
 */
package no.bridadex.gobi.gui.main.activity;

import android.support.v4.app.Fragment;

import dagger.android.DispatchingAndroidInjector;

import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.dagger.modules.MainActivitySubcomponent;
import no.bridadex.gobi.manager.feature.FeatureRegistry;
import no.bridadex.gobi.manager.offline.upload2.OfflineUploadQueue;
import no.bridadex.gobi.sticker.challenge.ChallengeTrigger;

public final class MainActivityInjector {
    public static void injectUploadManager(final MainActivity instance,
                                           final OfflineUploadQueue uploadManager) {
        instance.uploadManager = uploadManager;
    }

    public static void injectStickerManager(final MainActivity instance,
                                            final ChallengeTrigger stickerManager) {
        instance.stickerManager = stickerManager;
    }

    public static void injectAppInjector(final MainActivity instance,
                                         final MainActivitySubcomponent appInjector) {
        instance.injector = appInjector;
    }

    /**
     * This is the injector that MainActivity returns from supportFragmentInjector.
     */
    public static void injectFragmentInjector(final MainActivity instance,
                                              final DispatchingAndroidInjector<Fragment> fragmentInjector) {
        instance.fragmentInjector = fragmentInjector;
    }

    public static void injectCredentials(final MainActivity instance,
                                         final Credentials credentials) {
        instance.credentials = credentials;
    }

    public static void injectFeatureManager(final MainActivity instance,
                                            final FeatureRegistry featureRegistry) {
        instance.featureManager = featureRegistry;
    }
}
