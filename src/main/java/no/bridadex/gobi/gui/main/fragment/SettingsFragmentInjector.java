/*
 * Setters that let code outside SettingsFragment fill its package-private uploadManager and
 * session fields during dependency injection.
 */
package no.bridadex.gobi.gui.main.fragment;

import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.manager.offline.upload2.OfflineUploadQueue;

public final class SettingsFragmentInjector {
    public static void setUploadManager(SettingsFragment instance, OfflineUploadQueue uploadManager) {
        instance.uploadManager = uploadManager;
    }

    public static void setSession(SettingsFragment instance, Credentials session) {
        instance.session = session;
    }
}
