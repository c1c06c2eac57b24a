/*
 * Static Retrofit client for GobiApi, built on the first getService() call on top of
 * HttpClientProvider's OkHttp client. Each request passes first through CustomerHeaderInterceptor
 * and then through a body-level logging interceptor. The interceptor reads customerId and
 * customerPackage when each request is made, so values set later still apply to later calls.
 */
package no.bridadex.gobi.api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import no.bridadex.gobi.api.events.GobiApi;
import no.bridadex.gobi.http.HttpClientProvider;
import no.bridadex.gobi.util.encoding.Base64Encoder;
import no.bridadex.gobi.util.encoding.StringEncoder;

public class ApiClient {
    /**
     * While customerId is null, no customer headers are sent and customerPackage is ignored.
     */
    protected static String customerId = null;
    protected static String customerPackage = null;
    public static StringEncoder encoder = new Base64Encoder();

    public static GobiApi getService() {
        return ServiceHolder.service;
    }

    /**
     * Holder class; the service is created on the first getService() call.
     */
    private static final class ServiceHolder {
        private static final GobiApi service;
        static {
            OkHttpClient.Builder builder = HttpClientProvider.getClient().newBuilder();

            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            builder.addInterceptor(loggingInterceptor);
            // Index 0 puts the header interceptor ahead of the logging interceptor and of any
            // interceptors already on the copied client, so logged requests include the added
            // headers.
            builder.interceptors().add(0, new CustomerHeaderInterceptor());

            OkHttpClient client = builder.build();

            // The base URL comes from the gobi.api.url system property, read once when the holder
            // loads. Retrofit tries converter factories in order, so scalars handles plain string
            // types and Gson gets the rest.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("gobi.api.url", "https://api.example/"))
                    .client(client)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .build();
            service = retrofit.create(GobiApi.class);
        }
    }

    private static class CustomerHeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request newRequest = originalRequest;
            if (customerId != null) {
                Request.Builder requestBuilder = originalRequest.newBuilder();
                // header() replaces any existing value under the same name instead of adding a
                // second one.
                requestBuilder.header("X-CUSTOMER-ID", customerId);
                if (customerPackage != null) {
                    requestBuilder.header("X-CUSTOMER-PACKAGE", customerPackage);
                }
                newRequest = requestBuilder.build();
            }

            return chain.proceed(newRequest);
        }
    }
}
