/*
 * Declares injection into GobiApplication. Its builder takes an HTTP client, a feature registry
 * and an AppModule before build().
 */
package no.bridadex.gobi.dagger;

import no.bridadex.gobi.GobiApplication;
import no.bridadex.gobi.manager.feature.FeatureRegistry;

import okhttp3.OkHttpClient;

public interface ApplicationComponent {

	void inject(GobiApplication application);

	interface ApplicationComponentBuilder {
		/**
		 * Each setter returns the builder, so the calls can be chained.
		 */
		ApplicationComponentBuilder setHttpClient(OkHttpClient client);
		ApplicationComponentBuilder setFeatureManager(FeatureRegistry featureRegistry);
		ApplicationComponentBuilder setAppModule(AppModule appModule);

		ApplicationComponent build();
	}
}
