/*
 * Feeds a story adapter either popular suggestions or remote search results, and marks which
 * stories are already joined. The constructor opens the offline story cache, loads it to fill the
 * adapter's joined-name set, and requests suggested stories; the cache is loaded again on each
 * LocalStoriesChangedEvent while the loader is registered on a bus. onQueryChanged leads to
 * searchStories: an empty query shows the popular list or nothing, while a non-empty one sets the
 * searching state and enqueues a search whose callback applies results only if that query is still
 * current. popularStories is touched by network callbacks and by the query path, so those accesses
 * are made under popularStoriesLock.
 */
package no.bridadex.gobi.gui.main.stories;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.SearchedStory;
import no.bridadex.gobi.api.model.StorySearchResult;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.api.model.SuggestedStoriesResult;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.bus.events.LocalStoriesChangedEvent;
import no.bridadex.gobi.manager.offline.cache.OfflineStore;
import no.bridadex.gobi.manager.offline.cache.OfflineStoryCache;

import retrofit.Callback;

import retrofit2.Response;
import timber.log.Timber;

public class StorySearchLoader<T extends BaseStoryAdapter> {

    private final Credentials session;
    private final T adapter;
    private OfflineStore offlineStoryStore;
    private boolean suggestionsShown = false;
    private boolean showPopularWhenEmpty;
    /**
     * Last query passed to searchStories; search callbacks compare against it to drop results for
     * older queries.
     */
    private String query;

    /**
     * Stores the popular stories fetched from the remote store
     */
    @GuardedBy("popularStoriesLock")
    private List<SearchedStory> popularStories = new ArrayList<>(0);

    /**
     * Stores the list of nearby stories we know about
     */
    @GuardedBy("nearbyStoriesLock")
    private List<SearchedStory> nearbyStories = null;

    final Object popularStoriesLock = new Object();
    private final Object nearbyStoriesLock = new Object();

    public StorySearchLoader(Context context, Credentials session, T adapter, boolean showPopularWhenEmpty) {
        this.session = session;
        this.adapter = adapter;
        this.showPopularWhenEmpty = showPopularWhenEmpty;

        offlineStoryStore = OfflineStoryCache.create(context);
        observeOfflineStories();
        // false means the first response fills popularStories unless suggestions are already
        // marked as shown.
        loadSuggestions(false);

        if (adapter instanceof SuggestedStoryAdapter) {
            SuggestedStoryAdapter suggestedAdapter = (SuggestedStoryAdapter) adapter;
        }
    }

    public T getAdapter() {
        return adapter;
    }

    @Subscribe
    public void onLocalStoriesChanged(LocalStoriesChangedEvent event) {
        observeOfflineStories();
    }

    /**
     * Load the suggested stories from the server
     */
    private void loadSuggestions(final boolean refresh) {
        Callback retrofitCallback = new Callback<SuggestedStoriesResult>() {
            @Override
            public void success(SuggestedStoriesResult suggestedStoriesResult, Response response) {
                handleSuggestions(suggestedStoriesResult, response);
            }

            @Override
            public void failure(Throwable error) {
                Timber.e(error, "Failed to get suggested");
            }

            public void handleSuggestions(SuggestedStoriesResult suggestedStoriesResult, Response response) {
                if ("success".equals(suggestedStoriesResult
                        .getStatus())) {
                    final List<SearchedStory> stories = suggestedStoriesResult
                            .getStories();

                    Timber.d("Got suggested stories %s", stories);
                    // No point in handling this if we're already showing suggestions and not in refresh mode
                    if (refresh || !suggestionsShown) {
                        // Ignore a missing result
                        if (stories != null) {
                            synchronized (popularStoriesLock) {
                                popularStories.clear();
                                // popularStories is cleared and refilled in place, keeping the
                                // same list object that searchStories may already have given to an
                                // adapter.
                                popularStories.addAll(0, stories);

                                // Now display these stories
                                if (showPopularWhenEmpty && TextUtils.isEmpty(query)) {
                                    getAdapter().setStories(popularStories);
                                    getAdapter().setSearchState(BaseStoryAdapter.SEARCH_STATE_DEFAULT);
                                }
                            }
                        }

                    }
                }
            }
        };

        // The response arrives later, so handleSuggestions checks the query as it stands when the
        // result comes in, not as it was at this call.
        CallbackAdapter.enqueue(ApiClient.getService().getSuggestedStories(session.username,
                session.token, "0", "0", 0), retrofitCallback);
    }

    private void observeOfflineStories() {
        offlineStoryStore.load(new OfflineStore.LoadCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    // Every story name in the offline store goes into the adapter's joined set,
                    // replacing its old content; the set is changed in place because
                    // getJoinedStoryNames returns the adapter's own set, and a failed load keeps
                    // the previous names.
                    List<StoryToSendTo> localStories = offlineStoryStore.getStories();
                    Set<String> declinedNames = new HashSet<>();
                    for (StoryToSendTo story : localStories) {
                        declinedNames.add(story.getStory());
                    }

                    // Mark the locally stored stories as joined
                    adapter.getJoinedStoryNames().clear();
                    adapter.getJoinedStoryNames().addAll(declinedNames);
                    // Rebinding makes visible rows show joined states that match the new set.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void onQueryChanged(CharSequence s) {
        // s must not be null, since toString is called on it.
        searchStories(s.toString());
    }

    private void searchStories(String query) {
        // The adapter's query is updated even when the search below is skipped, so its exact-match
        // filter and no-results message use the latest text.
        adapter.setQuery(query);
        // A repeated non-empty query is not searched again, while a repeated empty query still
        // runs the branch below and resets the adapter to popular or empty stories.
        if (TextUtils.equals(query, this.query) && !TextUtils.isEmpty(query)) {
            return;
        }

        if (TextUtils.isEmpty(query)) {
            if (showPopularWhenEmpty) {
                // Adapt popular
                synchronized (popularStoriesLock) {
                    // The adapter receives popularStories itself while the lock is held.
                    adapter.setStories(popularStories);
                }
            } else {
                adapter.setStories(Collections.<SearchedStory>emptyList());
            }

            // Reset search state from search result
            adapter.setSearchState(BaseStoryAdapter.SEARCH_STATE_DEFAULT);
        } else {
            // No cache is passed, so this callback applies results only when its query is still
            // current.
            Callback retrofitCallback = new StorySearchCallback(query, BaseStoryAdapter.SEARCH_STATE_SEARCHING, null, null);
            adapter.setSearchState(BaseStoryAdapter.SEARCH_STATE_SEARCHING);
            CallbackAdapter.enqueue(ApiClient.getService().searchForStory(session.username,
                    session.token, query, "0", "0"), retrofitCallback);
        }

        // Stored after the request is enqueued; the callback runs later and compares its own query
        // with this value.
        this.query = query;
    }

    /**
     * Callback instance that applies search results to an adapter
     */
    private class StorySearchCallback implements Callback<StorySearchResult> {
        private final String query;
        private final int searchType;
        private final List<SearchedStory> cachedStories;
        private final Object cacheLock;

        public StorySearchCallback(String query, int searchType, List<SearchedStory> cache, Object cacheLock) {
            // A cache must come with a lock because the callback clears and refills it under that
            // lock.
            if (cache != null && cacheLock == null) {
                throw new IllegalArgumentException("Null cache lock with non-null cache");
            }

            this.query = query;
            this.searchType = searchType;
            this.cachedStories = cache;
            this.cacheLock = cacheLock;
        }

        @Override
        public void success(StorySearchResult storySearchResult, Response response) {
            handleSearchResult(storySearchResult, response);
        }

        @Override
        public void failure(Throwable error) {
            Timber.e(error, "Failed to search for stories. Story name: %s", query);
        }

        public void handleSearchResult(StorySearchResult storySearchResult, Response response) {
            Timber.d("Story search status: %s", storySearchResult.getStatus());

            List<SearchedStory> stories = storySearchResult.getStories();
            // A null story list from the server is treated as an empty one.
            if (stories == null) {
                stories = new ArrayList<>(0);
            }

            // With a cache, results are copied into it and shown even if the query has since
            // changed.
            if (cachedStories != null) {
                synchronized (cacheLock) {
                    cachedStories.clear();
                    cachedStories.addAll(stories);
                }

                adapter.setStories(cachedStories);
                adapter.setSearchState(BaseStoryAdapter.SEARCH_STATE_FINISHED);
            }

            // Results for a query that is no longer current are dropped, for example a reply for
            // "ca" arriving after the user has typed "cat".
            if (!query.equals(StorySearchLoader.this.query)) return;

            if ("success".equals(storySearchResult.getStatus())) {
                adapter.setStories(stories);
                adapter.setSearchState(BaseStoryAdapter.SEARCH_STATE_FINISHED);
            } else {
                // A non-success status shows an empty list in the finished state, so the adapter
                // falls back to its no-results row.
                adapter.setStories(new ArrayList<SearchedStory>(1));
                adapter.setSearchState(BaseStoryAdapter.SEARCH_STATE_FINISHED);
            }
        }
    }
}
