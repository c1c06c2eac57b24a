/*
 * Provides the application context, the API service and a Gson instance for injection. Only the
 * context depends on the instance; the other two are static.
 */
package no.bridadex.gobi.dagger;

import android.app.Application;
import android.content.Context;

import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.events.GobiApi;

public class AppModule {

	private final Application application;

	public AppModule(final Application application) {
		this.application = application;
	}

	/**
	 * Returns the Application itself, so the context lives as long as the process.
	 */
	Context provideContext() {
		return application;
	}

	static GobiApi provideApiService() {
		return ApiClient.getService();
	}

	/**
	 * Each call builds a new Gson.
	 */
	static com.google.gson.Gson provideGson() {
		return new com.google.gson.Gson();
	}
}
