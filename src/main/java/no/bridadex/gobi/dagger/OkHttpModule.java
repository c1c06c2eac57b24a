package no.bridadex.gobi.dagger;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttpModule {
	/**
	 * Each call builds a separate client with the settings below.
	 */
	public static OkHttpClient createOkHttpClient() {
		final OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();

		okHttpClient.a(15, TimeUnit.SECONDS);
		okHttpClient.b(15, TimeUnit.SECONDS);
		okHttpClient.c(30, TimeUnit.SECONDS);

		return okHttpClient.b();
	}
}
