package no.bridadex.gobi.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClientBuilder
{
    public HttpClientBuilder()
    {

    }

    /**
     * Will build and return a builder configured with our default settings. Feel free to adjust to your liking.
     *
     * @return a httpclient builder
     */
    public OkHttpClient.Builder build()
    {
        // This returns the builder rather than a client, so callers can add settings such as a
        // socket factory before building.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);

        return builder;
    }

}
