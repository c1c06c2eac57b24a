/*
 * Removes a followed story once the server confirms it has been unfollowed. The story has to be
 * set with setStory before the callback runs. On a successful result, a CacheEntry is posted to
 * the main bus and the story is removed through the FrequencyTracker. A result that is not a
 * success is dropped without logging. A transport failure is only logged.
 */
package no.bridadex.gobi.util.callback;

import javax.inject.Inject;

import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.storage.CacheEntry;
import no.bridadex.gobi.manager.frequency.FrequencyTracker;

import retrofit.Callback;

import retrofit2.Response;
import timber.log.Timber;

public class UnfollowGroupCallback implements Callback<Result> {

    private final FrequencyTracker followManager;
    private StoryToSendTo story;

    @Inject
    public UnfollowGroupCallback(FrequencyTracker followManager){
        this.followManager = followManager;
    }

    public void setStory(StoryToSendTo story) {
        this.story = story;
    }

    @Override
    public void success(Result result, Response response) {
        handleResult(result, response);
    }

    /**
     * The story check comes before the result is read, so a missing story throws even when the
     * result is a failure.
     */
    public void handleResult(Result result, Response response) {
        if (story == null) {
            throw new IllegalStateException("Must set story");
        }

        if(result.isSuccess()) {
            // Notify the world that cache is dirty
            BusProvider.getMainBus().post(new CacheEntry());
            // Remove the story locally and save
            followManager.removeStory(story).subscribe();
        }
    }

    @Override
    public void failure(Throwable error) {
        Timber.e(error, "Failed to unfollow group");
    }
}
