package no.bridadex.gobi.util.callback;

import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.storage.CacheEntry;

import retrofit.Callback;

import retrofit2.Response;
import timber.log.Timber;

/**
 * Tells all who cares about the cache that there are changes
 */
public class AddGroupCallback implements retrofit.Callback<Result> {

    @Override
    public void success(Result result, Response response) {
        handleResult(result, response);
    }

    /**
     * Only a successful result posts a CacheEntry; an unsuccessful one is only logged.
     */
    public void handleResult(Result result, Response response) {
        if(result.isSuccess()) {
            // Notify the world that cache is dirty
            BusProvider.getMainBus().post(new CacheEntry());
        } else {
            Timber.e("Failed to add group. Result: %s", result);
        }
    }

    @Override
    public void failure(Throwable error) {
        // Transport errors skip handleResult, so no cache event is posted.
        Timber.e(error, "Failed to add group");
    }
}
