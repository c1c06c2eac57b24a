package no.bridadex.gobi.manager.feature;

import android.content.Context;

/**
 * Simple facade that only takes care of a single feature at a time.
 */
public class GalleryUploadToggle {

    private final FeatureRegistry registry;
    private final Context context;

    public GalleryUploadToggle(FeatureRegistry registry, Context context) {
        this.registry = registry;
        // Keeps the application context, so an Activity passed in is not held.
        this.context = context.getApplicationContext();
    }

    public void disableGalleryUpload() {
        // This is the same name FeatureFetcher maps "moderator" to.
        registry.setFeature("gallery_upload", false);
    }

}
