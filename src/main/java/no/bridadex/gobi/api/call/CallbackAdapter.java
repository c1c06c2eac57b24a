/*
 * Bridges a Retrofit 2 call to a callback with success and failure methods. Responses with a 2xx
 * status reach success with the body and the raw response, while other statuses and transport
 * failures both reach failure.
 */
package no.bridadex.gobi.api.call;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit.Callback;

import retrofit2.Call;
import retrofit2.Response;

public class CallbackAdapter {
    public static <T> void enqueue(final Call<T> call, final Callback<T> callback) {
        call.enqueue(new retrofit2.Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // isSuccessful means a status from 200 to 299; the body can still be null, for
                // example on a 204 reply.
                if (response.isSuccessful()) {
                    callback.success(response.body(), response);
                } else {
                    ResponseBody errorBody = response.errorBody();
                    String errorMessage = "Network error in \"" + call.request().url() + "\"";
                    if (errorBody != null) {
                        try {
                            // An OkHttp body can be read only once, so the text is taken here and
                            // not read again.
                            String femtan = errorBody.string();
                            errorMessage += ":\n";
                            errorMessage += femtan;
                        } catch (IOException e) {
                            // an unreadable body leaves the message without it
                        }
                    }
                    callback.failure(new IOException(errorMessage));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable throwable) {
                // Transport and conversion errors pass through unwrapped, unlike HTTP errors,
                // which arrive as IOException.
                callback.failure(throwable);
            }
        });
    }
}
