/*
 * Logs a successful response and its result at debug level, skipping null results, and logs
 * failures at error level.
 */
package no.bridadex.gobi.util.callback;

import retrofit.Callback;

import retrofit2.Response;
import timber.log.Timber;

public class LoggingCallback<T> implements Callback<T> {

    @Override
    public void success(T t, Response response) {
        if (t != null) {
            Timber.d("Success. Result: %s, Response: %s", t.toString(), response.toString());
        }
    }

    @Override
    public void failure(Throwable error) {
        Timber.e(error, "Network failure");
    }
}
