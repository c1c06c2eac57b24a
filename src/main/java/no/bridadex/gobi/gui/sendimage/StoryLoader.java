/*
 * Produces the lists of stories an image can be sent to, preferring a fresh network result and
 * falling back to a locally stored copy. loadStories pushes whichever list it gets into a behavior
 * relay; observeStories strips hidden stories from that list, scores it through the StoryFilter,
 * and pairs it with a separately supplied scored list. Because the relay keeps its latest value,
 * observeStories can be subscribed before or after loadStories runs. unsubscribe cancels pending
 * loads only, not observers of observeStories.
 */
package no.bridadex.gobi.gui.sendimage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.bridadex.gobi.api.model.StoriesToSendToResult;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.manager.offline.cache.OfflineStore;

import rx.functions.Func1;
import rx.functions.Func2;
import rx.Observable;
import rx.Subscription;
import timber.log.Timber;

class StoryLoader {
	public interface StoryFilter {
		boolean isHidden(StoryToSendTo story);

		SendImageFragment.StoryLists scoreStories(List<StoryToSendTo> stories);
	}
	/**
	 * Holds the latest loaded list and replays it to each new subscriber; as a relay it never
	 * terminates, so errors must be handled before reaching it.
	 */
	private final com.jakewharton.rxrelay.Relay<List<StoryToSendTo>, List<StoryToSendTo>> cacheSubject = com.jakewharton.rxrelay.BehaviorRelay.create();
	private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
	final OfflineStore offlineCache;
	final StoryFilter filter;
	final Observable<List<StoryToSendTo>> cachedStories;
	private final Observable<StoriesToSendToResult> networkStories;
	private final Observable<List<StoryToSendTo>> storiesWithScores;

	public StoryLoader(OfflineStore offlineCache, StoryFilter filter,
										 Observable<StoriesToSendToResult> networkStories,
										 Observable<List<StoryToSendTo>> storiesWithScores) {
		this.offlineCache = offlineCache;
		// Emits one copy of the stored stories once the offline store finishes loading, or an
		// error if the load fails; it runs on the io scheduler, and cache makes the store load at
		// most once, replaying its outcome to every later subscriber.
		this.cachedStories = Observable.create(new rx.functions.Action1<rx.Emitter<List<StoryToSendTo>>>() {
			@Override
			public void call(rx.Emitter<List<StoryToSendTo>> subscriber) {
				loadFromCache(subscriber);
			}

			public void loadFromCache(final rx.Emitter<List<StoryToSendTo>> subscriber) {
				offlineCache.load(new OfflineStore.LoadCallback() {
					@Override
					public void onResult(boolean success) {
						Timber.d("Loaded cache. Success: %s", Boolean.valueOf(success));
						// Emitting a copy means removeHiddenStories later edits that copy, not
						// whatever list getStories returned.
						if (success) {
							// Copy the cached stories to a new list
							subscriber.onNext(new ArrayList<>(offlineCache.getStories()));
							subscriber.onCompleted();
						} else {
							subscriber.onError(new RuntimeException("Failed to load local stories"));
						}
					}
				});
			}
		}, rx.Emitter.BackpressureMode.NONE).doOnNext(new rx.functions.Action1<List<StoryToSendTo>>() {
			@Override
			public void call(List<StoryToSendTo> stories) {
				// Intentionally does nothing
			}
		}).subscribeOn(rx.schedulers.Schedulers.io()).cache(1);
		this.filter = filter;
		this.networkStories = networkStories;
		// Hidden stories are removed in place from each list this source emits, before
		// observeStories combines it.
		this.storiesWithScores = storiesWithScores.doOnNext(new rx.functions.Action1<List<StoryToSendTo>>() {
			@Override
			public void call(List<StoryToSendTo> stories) {
				removeHiddenStories(stories);
			}
		});
	}

	/**
	 * Observes stories without hidden ones, combined with the scored story lists.
	 */
	public Observable<SendImageFragment.StoriesResult> observeStories() {
		// Each list from the relay is filtered in place and then split by the filter into private
		// and open lists.
		Observable<SendImageFragment.StoryLists> stories = cacheSubject.doOnNext(new rx.functions.Action1<List<StoryToSendTo>>() {
			@Override
			public void call(List<StoryToSendTo> stories) {
				removeHiddenStories(stories);
			}
		}).map(new Func1<List<StoryToSendTo>, SendImageFragment.StoryLists>() {
			@Override
			public SendImageFragment.StoryLists call(List<StoryToSendTo> stories) {
				return filter.scoreStories(stories);
			}
		});
		// combineLatest emits nothing until both sources have emitted at least once, then a new
		// result whenever either one emits again.
		return Observable.combineLatest(storiesWithScores, stories, new Func2<List<StoryToSendTo>, SendImageFragment.StoryLists, SendImageFragment.StoriesResult>() {
			/** Combines both sources into one result */
			@Override
			public SendImageFragment.StoriesResult call(List<StoryToSendTo> stories, SendImageFragment.StoryLists storyScores) {
				SendImageFragment.StoriesResult studs = new SendImageFragment.StoriesResult();
				studs.privateStories = storyScores.privateStories;
				studs.openStories = storyScores.openStories;
				// Recent stories come from the externally scored source, while the private and
				// open lists come from the relay's list.
				studs.recentStories = stories;
				return studs;
			}
		}).subscribeOn(rx.schedulers.Schedulers.io());
	}

	/** Removes hidden stories from the list in place */
	void removeHiddenStories(List<StoryToSendTo> stories) {
		// Removing through the iterator avoids a ConcurrentModificationException; the list must be
		// mutable, which holds for the copy from cachedStories.
		Iterator<StoryToSendTo> it = stories.iterator();
		while (it.hasNext()) {
			StoryToSendTo story = it.next();
			if (filter.isHidden(story)) {
				it.remove();
			}
		}
	}

	public void unsubscribe() {
		// clear unsubscribes every pending load but leaves the composite usable, so loadStories
		// can be called again afterwards.
		subscriptions.clear();
	}

	/**
	 * Loads stories from network, falling back to the cache on failure.
	 *
	 * Observe stories with {@link #observeStories()}.
	 */
	public void loadStories() {
		// Each call starts a new request on the io scheduler and adds its subscription, so
		// overlapping calls can each push a list into the relay.
		Subscription s = networkStories.subscribeOn(rx.schedulers.Schedulers.io())
			.flatMap(new Func1<StoriesToSendToResult, Observable<List<StoryToSendTo>>>() {
				@Override
				public Observable<List<StoryToSendTo>> call(StoriesToSendToResult result) {
					return toStories(result);
				}

				public Observable<List<StoryToSendTo>> toStories(StoriesToSendToResult result) {
					Timber.d("Loaded stories from network. Status: %s", result.getStatus());
					// A reply with a failure status is not an error: it switches to the cached
					// stories, while a thrown error is logged and resumed below with the same
					// cached source.
					if (result.isSuccess()) {
						List<StoryToSendTo> stories = result.getStories();
						// The same list object is stored in the offline cache and emitted, and the
						// save is started with no callback before the list is emitted.
						offlineCache.setStories(stories);
						offlineCache.save(null);
						return Observable.just(stories);
					} else {
						// Something went wrong
						Timber.i("Using cached stories");
						return cachedStories;
					}
				}
			}).doOnError(new rx.functions.Action1<Throwable>() {
				@Override
				public void call(Throwable throwable) {
					logError(throwable);
				}

				public void logError(Throwable throwable) {
					Timber.e(throwable, "Failed to get from network");
				}
			}).onErrorResumeNext(cachedStories)
			.subscribe(cacheSubject, new rx.functions.Action1<Throwable>() {
				@Override
				public void call(Throwable throwable) {
					// Reached only when the cached fallback itself fails; the error is logged and
					// never passed to the relay.
					Timber.e(throwable, "Failed to load local stories");
				}
			});

		subscriptions.add(s);
	}
}
