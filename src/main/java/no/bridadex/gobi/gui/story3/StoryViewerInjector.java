/*
 * Static setters that write an OkHttpClient and a FeatureRegistry straight into a
 * StoryImageFragment's fields, which are reachable from this package.
 */
package no.bridadex.gobi.gui.story3;

import okhttp3.OkHttpClient;

import no.bridadex.gobi.manager.feature.FeatureRegistry;

public final class StoryViewerInjector {

	    public static void setClient(StoryImageFragment fragment, OkHttpClient client) {
	        fragment.okHttpClient = client;
	    }

	    public static void setFeatureManager(StoryImageFragment fragment, FeatureRegistry featureRegistry) {
	        fragment.featureManager = featureRegistry;
	    }

}
