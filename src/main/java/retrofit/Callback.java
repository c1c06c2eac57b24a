package retrofit;

import retrofit2.Response;

/**
 * The app's own callback for backend calls, fed by api.call.CallbackAdapter: success gets the body
 * and the Retrofit 2 response of a 2xx answer, failure gets every other outcome.
 */
public interface Callback<T> {
    void success(T body, Response response);

    void failure(Throwable error);
}
