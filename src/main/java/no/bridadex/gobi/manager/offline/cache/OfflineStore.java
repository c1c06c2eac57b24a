package no.bridadex.gobi.manager.offline.cache;

import java.util.List;

import no.bridadex.gobi.api.model.StoryToSendTo;

/**
 * Holds the story list in memory and persists it. load and save report success through their
 * callbacks.
 */
public interface OfflineStore {

    List<StoryToSendTo> getStories();

    void setStories(List<StoryToSendTo> stories);

    void load(OfflineStore.LoadCallback callback);

    void save(SaveCallback callback);

    interface LoadCallback {
        /**
         * Called when loading the list from the cache is complete.
         *
         * @param success true if the list is loaded successfully
         */
        void onResult(boolean success);
    }

    interface SaveCallback {
        /**
         * Called when the list has been saved to the cache.
         *
         * @param success true if the list was saved.
         */
        void onResult(boolean success);
    }

}
