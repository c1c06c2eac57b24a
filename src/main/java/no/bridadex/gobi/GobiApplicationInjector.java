package no.bridadex.gobi;

import android.app.Activity;

import dagger.android.DispatchingAndroidInjector;

import no.bridadex.gobi.manager.feature.GalleryUploadToggle;

/**
 * Sets the injected fields of GobiApplication
 */

public final class GobiApplicationInjector {

    /**
     * These setters write protected fields directly, so this class must stay in package
     * no.bridadex.gobi.
     */
    public static void setActivityInjector(GobiApplication injected, DispatchingAndroidInjector<Activity> activityInjector) {
        injected.activityInjector = activityInjector;
    }

    public static void setFeatureManager(GobiApplication injected, GalleryUploadToggle featureManager) {
        injected.featureManager = featureManager;
    }

}
