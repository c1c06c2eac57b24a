/*
 * Counts how often each story is chosen and persists the counts through a pluggable codec and
 * storage. Every public operation first waits on a one-time load that reads storage, decodes it
 * and fills the counts map. Mutations then update the map under a lock on that map and rewrite the
 * whole snapshot via save(). Reads sort a copy of the map entries by count, highest first. The
 * returned Completables and Observables are cold, so nothing runs until they are subscribed, and
 * their work runs on the io scheduler.
 */
package no.bridadex.gobi.manager.frequency;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import no.bridadex.gobi.api.model.StoryToSendTo;

import rx.Observable;
import timber.log.Timber;

/**
 * Keeps track of story frequency with persistence.
 * More common stories will be ordered first.
 */
public class FrequencyTracker {
    /**
     * Orders entries by descending count: with A=1 and B=3, compare(A, B) is 3-1=2, so B sorts
     * first.
     */
    static final Comparator<Map.Entry<StoryToSendTo, Integer>> byCountDescending = new Comparator<Map.Entry<StoryToSendTo, Integer>>() {
        @Override public int compare(Map.Entry<StoryToSendTo, Integer> lhs, Map.Entry<StoryToSendTo, Integer> rhs) {
            return rhs.getValue() - lhs.getValue();
        }
    };
    /**
     * Keyed by StoryToSendTo, so merging and removal depend on its equals and hashCode; every
     * compound update and the save snapshot synchronize on this map.
     */
    final Map<StoryToSendTo, Integer> counts = new ConcurrentHashMap<>(4);
    final FrequencyCodec codec;
    final FrequencyStorage storage;
    private rx.Completable loader;

    public FrequencyTracker(FrequencyCodec codec, FrequencyStorage storage) {
        this.codec = codec;
        this.storage = storage;
        // Built once but run lazily: cache makes the first subscriber trigger the read, and every
        // later subscriber, from any method, gets the replayed completion, or the same error if
        // reading or decoding failed.
        this.loader = Observable.fromCallable(new Callable<List<StoryCount>>() {
            @Override public List<StoryCount> call() throws Exception {
                String json = storage.read();
                List<StoryCount> items = codec.decode(json);
                for (StoryCount i : items) {
                    // Loaded entries overwrite any equal key, so a story stored twice keeps the
                    // count of its last record.
                    counts.put(i.story, i.count);
                }
                Timber.d("Loaded from disk: %s", json);
                return items;
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).first().cacheWithInitialCapacity(1).toCompletable();
    }

    /**
     * Increase the frequency of all stories.
     */
    public rx.Completable recordStories(final List<StoryToSendTo> stories) {
        return getLoadTask().andThen(rx.Completable.fromAction(new rx.functions.Action0() { @Override public void call() {
            // The get-then-put sequence is not atomic on its own, hence the lock; a story listed
            // twice counts twice, e.g. [A, A, B] on empty counts gives A=2, B=1.
            synchronized (counts) {
            for (StoryToSendTo s : stories) {
                Integer val = counts.get(s);
                if (val == null) {
                    val = 1;
                } else {
                    ++val;
                }
                counts.put(s, val);
            }
            }
        }})).andThen(save()).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Remove a story from records.
     */
    public rx.Completable removeStory(final StoryToSendTo story) {
        return getLoadTask().andThen(rx.Completable.fromAction(new rx.functions.Action0() { @Override public void call() {
            Timber.d("Removing story %s", story.getStory());
            synchronized (counts) {
            // Save still runs when the story was absent, rewriting unchanged data.
            if (counts.containsKey(story)) {
                counts.remove(story);
            }
            }
        }})).andThen(save()).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Remove stories from records.
     */
    public rx.Completable removeStories(final List<StoryToSendTo> stories) {
        return getLoadTask().andThen(rx.Completable.fromAction(new rx.functions.Action0() { @Override public void call() {
            synchronized (counts) {
            for (StoryToSendTo s : stories) {
                Timber.d("Removing story %s", s.getStory());
                if (counts.containsKey(s)) {
                    counts.remove(s);
                }
            }
            }
        }})).andThen(save()).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Get stories in order by popularity.
     * The most common story will be first.
     */
    public Observable<List<StoryToSendTo>> getStoriesByFrequency() {
        return getLoadTask().andThen(Observable.fromCallable(new Callable<List<StoryToSendTo>>() {
            @Override public List<StoryToSendTo> call() throws Exception {
                // Sorts a copy so concurrent updates cannot disturb the sort; ties keep the map's
                // unspecified iteration order because Collections.sort is stable.
                ArrayList<Map.Entry<StoryToSendTo, Integer>> sorted
                        = new ArrayList<>(counts.entrySet());
                Collections.sort(sorted, byCountDescending);
                ArrayList<StoryToSendTo> stories = new ArrayList<>(sorted.size());
                for (int i = 0; i < sorted.size(); ++i) {
                    stories.add(sorted.get(i).getKey());
                }
                return stories;
            }
        })).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Saves the items.
     */
    rx.Completable save() {
        return rx.Completable.fromAction(new rx.functions.Action0() { @Override public void call() {
            // The snapshot is taken under the same lock as the mutations, so the written JSON
            // never reflects a half-applied batch.
            synchronized (counts) {
            ArrayList<StoryCount> items = new ArrayList<>(counts.size());
            for (Map.Entry<StoryToSendTo, Integer> e : counts.entrySet()) {
                items.add(new StoryCount(e.getKey(), e.getValue()));
            }
            String json = codec.encode(items);
            storage.write(json);
            Timber.d("Saved frequencies: %s", json);
            }
        }}).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Returns the task used by all publicly accessible methods to ensure that all data is
     * loaded before being accessed.
     */
    rx.Completable getLoadTask() {
        return loader;
    }

    public interface FrequencyStorage {
        void write(String data);
        String read();
    }

    public interface FrequencyCodec {
        String encode(List<StoryCount> list);
        List<StoryCount> decode(String json);
    }

    /**
     * One persisted record; the serialized names story and count fix the field names in the stored
     * JSON.
     */
    static final class StoryCount {
        @SerializedName("story") public StoryToSendTo story;
        @SerializedName("count") public int count;

        public StoryCount(StoryToSendTo story, int count) {
            this.story = story;
            this.count = count;
        }
    }
}
