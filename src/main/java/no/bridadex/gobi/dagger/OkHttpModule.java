/*
 * Builds an OkHttpClient with fixed timeouts.
 */
package no.bridadex.gobi.dagger;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttpModule {
	public static OkHttpClient createOkHttpClient() {
		final OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();

		// Connect and read time out after 15 seconds, and writes after 30.
		okHttpClient.connectTimeout(15, TimeUnit.SECONDS);
		okHttpClient.readTimeout(15, TimeUnit.SECONDS);
		okHttpClient.writeTimeout(30, TimeUnit.SECONDS);

		return okHttpClient.build();
	}
}
