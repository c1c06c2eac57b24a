/*
 * Exposes the shared OkHttp client and feature registry, and injects both into StoryImageFragment.
 */
package no.bridadex.gobi.dagger;

import no.bridadex.gobi.gui.story3.StoryImageFragment;
import no.bridadex.gobi.manager.feature.FeatureRegistry;

import okhttp3.OkHttpClient;

public interface GobiComponent {
	OkHttpClient okHttpClient();
	FeatureRegistry featureManager();

	void inject(StoryImageFragment fragment);
}
