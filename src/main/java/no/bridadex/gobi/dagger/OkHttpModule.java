package no.bridadex.gobi.dagger;

import java.util.concurrent.TimeUnit;

import okhttp3.x;

public class OkHttpModule {
	/**
	 * Each call builds a separate client with the settings below.
	 */
	public static x createOkHttpClient() {
		final x.a_2 okHttpClient = new x.a_2();

		okHttpClient.a(15, TimeUnit.SECONDS);
		okHttpClient.b(15, TimeUnit.SECONDS);
		okHttpClient.c(30, TimeUnit.SECONDS);

		return okHttpClient.b();
	}
}
