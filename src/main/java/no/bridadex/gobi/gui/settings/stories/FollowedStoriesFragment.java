/*
 * Shows the stories the user follows, fetched with the injected username and token, and sends
 * unfollow requests for the rows marked for removal. onCreateView builds the list and adapter and
 * starts the fetch, and this fragment's own success() fills the adapter. Row taps toggle entries
 * in the adapter's selection set, which getView reads to highlight rows. onStop drains that set
 * into an Rx chain that sends one unfollow request per story, keeps those the server accepted,
 * removes them from the FrequencyTracker and posts a CacheEntry on the main bus. The bell button
 * in each row flips a notification flag and sends it to the server at once, apart from the
 * selection.
 */
package no.bridadex.gobi.gui.settings.stories;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import timber.log.Timber;
import dagger.Lazy;
import dagger.android.support.AndroidSupportInjection;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.FollowedStoriesResult;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.api.model.StoryStatus;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.storage.CacheEntry;
import no.bridadex.gobi.manager.frequency.FrequencyTracker;
import no.bridadex.gobi.util.adapter.BaseListAdapter;
import no.bridadex.gobi.util.callback.LoggingCallback;

import retrofit.Callback;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observer;

/**
 * Lists the stories the user follows. Tapping a row only marks it, and the marked stories are
 * unfollowed in onStop(). The fragment is also the callback for its own list request.
 */
public class FollowedStoriesFragment extends Fragment implements AdapterView.OnItemClickListener, Callback<FollowedStoriesResult> {

	/**
	 * Username and token sent with every request made here: the fetch, each unfollow and each
	 * notification edit. It is filled by the injection in onAttach.
	 */
	@Inject
	Credentials session;

	/**
	 * Wrapped in Lazy, so the tracker is only obtained when onStop calls get().
	 */
	@Inject
    Lazy<FrequencyTracker> managerProvider;

	private ListView listView;

	private FollowedStoriesAdapter adapter;
	
	@Override
	public void onAttach(Context context) {
		// Injection runs before super.onAttach, so both injected fields are set before
		// onCreateView or onStop can read them.
		AndroidSupportInjection.inject(this);
		super.onAttach(context);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    // A new list and adapter are built with each view, so the selection set starts empty every
	    // time the view is recreated.
	    listView = new ListView(getActivity());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new FollowedStoriesAdapter(getActivity(), inflater);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The request goes out on every view creation, and its answer arrives in success() or
        // failure() below.
        fetchFollowedStories();
        return listView;
	}

	/**
	 * Public so ManageStoriesFragment can reload the list after an owned story is deleted; a
	 * successful answer replaces the adapter's items.
	 */
	public void fetchFollowedStories() {
		CallbackAdapter.enqueue(ApiClient.getService().getFollowedStoriesUpdate(session.username, session.token), this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the local selection changes here; no request is sent until onStop() runs.
		adapter.toggleSelection(position);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unfollow every story that was marked in the list
		Set<StoryStatus> left = new HashSet<>(adapter.getSelectedStories());
		adapter.getSelectedStories().clear();
		Timber.d("Leaving %d stories", left.size());
        final FrequencyTracker tracker = managerProvider.get();
		// With nothing marked the chain still runs: toList emits an empty list, the tracker is
		// asked to remove nothing, and onCompleted still posts a CacheEntry.
		Observable.from(left)
		        .map(new Func1<StoryStatus, StoryToSendTo>() {
		            @Override
		            public StoryToSendTo call(StoryStatus storyStatus) {
		                return toStoryToSendTo(storyStatus);
		            }

		            public StoryToSendTo toStoryToSendTo(StoryStatus storyStatus) {
		                // Copies the name, activation flag and type into the request model that
		                // the tracker later receives.
		                return new StoryToSendTo(storyStatus.getStoryName(), storyStatus.getActivated(), storyStatus.getStoryType());
		            }
		        })
		        .flatMap(new Func1<StoryToSendTo, Observable<StoryToSendTo>>() {
		            @Override
		            public Observable<StoryToSendTo> call(final StoryToSendTo story) {
		                return createUnfollowObservable(story);
		            }
		            // Turns the callback-style unfollow call into an Observable that emits the
		            // story once if the server reports success and always completes. A failed
		            // request completes without emitting, so it never errors the whole chain and
		            // the other stories still reach toList.
		            public Observable<StoryToSendTo> createUnfollowObservable(final StoryToSendTo to) {
                        return Observable.create(new Action1<rx.Emitter<StoryToSendTo>>() {
                            @Override
                            public void call(rx.Emitter<StoryToSendTo> emitter) { emit(emitter); }

                            public void emit(final rx.Emitter<StoryToSendTo> subscriber) {
                                Callback<Result> callback = new Callback<Result>() {
                                    @Override
                                    public void success(Result result, Response response ) { handleResult(result, response); }

                                    public void handleResult(Result result, Response response) {
                                        if (result.isSuccess()) {
                                            subscriber.onNext(to);
                                        }
                                        subscriber.onCompleted();
                                    }

                                    @Override
                                    public void failure(Throwable error) {
                                        subscriber.onCompleted();
                                    }

                                };
                                // The request is enqueued when flatMap subscribes to this inner
                                // Observable; toList waits until every inner Observable has
                                // completed. Example: three marked stories with one rejected give
                                // a list of two.
                                CallbackAdapter.enqueue(ApiClient.getService().unCreateStory(session.username, session.token, to.getStory()), callback);
                            }
                        }, rx.Emitter.BackpressureMode.NONE);
                    }
		        })
                .toList()
		        .doOnNext(new Action1<List<StoryToSendTo>>() {
					@Override
					public void call(List<StoryToSendTo> stories) { removeStories(stories); }
					public void removeStories(List<StoryToSendTo> stories) {
                        // await() blocks the thread delivering the list until the tracker has
                        // removed the stories, so the main-thread onNext and onCompleted only run
                        // after that.
                        tracker.removeStories(stories).await();
					}
				})
		        .subscribeOn(rx.schedulers.Schedulers.io())
		        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
		        .subscribe(new Observer<List<StoryToSendTo>>() {

					@Override
					public void onCompleted() {
						// Posted after the tracker update, also when the list of unfollowed
						// stories is empty.
						BusProvider.getMainBus().post(new CacheEntry());
					}

					@Override
					public void onError(Throwable e) {
						// Only errors thrown inside the chain, such as from the tracker, reach
						// here; failed requests just complete.
						Timber.e("Failed to unfollow stories");
					}

					@Override
					public void onNext(List<StoryToSendTo> unfollowed) {
						Timber.d("Unfollowed %s stories", unfollowed.size());
					}

				});
	}

	@Override
	public void success(FollowedStoriesResult result, Response unused) {
		Timber.d("Success. Status: %s", result.getStatus());
		// Any status other than "success" leaves the current items in place; comparing from the
		// constant side also copes with a null status.
		if ("success".equals(result.getStatus())) {
			adapter.setItems(result.getStories());
		}
	}

	@Override
	public void failure(Throwable error) {
		// Only logged, so the list keeps whatever it showed before, which on a first load is
		// nothing.
		Timber.e("Failed to fetch followed stories");
	}

	/**
	 * Caches a row's four child views in the row's tag so a recycled row skips the findViewById
	 * lookups.
	 */
	private static final class StoryViewHolder {
		
		public final TextView nameView;
		
		public final TextView unfollowView;
		
		public final View lockView;
		
		public final ImageButton notifyButton;
		
		public StoryViewHolder(TextView nameView, TextView unfollowView, View lockView, ImageButton notifyButton) {
			this.nameView = nameView;
			this.unfollowView = unfollowView;
			this.lockView = lockView;
			this.notifyButton = notifyButton;
		}
		
	}

	/**
	 * Non-static so the click handler can read the fragment's session for notification requests.
	 */
	private final class FollowedStoriesAdapter extends BaseListAdapter<StoryStatus> {

		/**
		 * Rows marked for unfollow. getView reads it for the highlight and onStop drains it.
		 */
		private Set<StoryStatus> selectedStories = new HashSet<>(3);

		private final Callback<Result> notificationCallback = new LoggingCallback<>();

		private int unfollowColor;
		/**
		 * Resolved once in the constructor and shared by every row.
		 */
		private final Drawable notifyOnIcon, notifyOffIcon;
		
		private final Context context;

		public FollowedStoriesAdapter(Context context, LayoutInflater inflater) {
			super(inflater);
			unfollowColor = context.getResources().getColor(R.color.unfollow_story_color);
			notifyOnIcon = context.getResources().getDrawable(R.drawable.ic_notification);
			notifyOffIcon = context.getResources().getDrawable(R.drawable.ic_notification_off);
			this.context = context;
		}

		public Set<StoryStatus> getSelectedStories() {
			return selectedStories;
		}

		/**
		 * Example: tapping the same row twice adds and then removes the story, so nothing is
		 * unfollowed. notifyDataSetChanged makes getView redraw the highlight.
		 */
		public void toggleSelection(int position) {
			StoryStatus story = getItem(position);
			if (selectedStories.contains(story)) {
				selectedStories.remove(story);
			} else {
				selectedStories.add(story);
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Stores the state in the button's tag for the click handler. Any nonzero value counts as
		 * on: a value of 2 stores 1, shows the on icon and uses alpha 0.8.
		 */
		private void updateNotificationButton(ImageButton v, int notification) {
			if (notification == 0) {
				v.setTag(R.id.list_item_followed_stories_notificationPressed, 0);
				v.setImageDrawable(notifyOffIcon);
				v.setAlpha(0.2f);
			} else {
				v.setTag(R.id.list_item_followed_stories_notificationPressed, 1);
				v.setImageDrawable(notifyOnIcon);
				v.setAlpha(0.8f);
			}
		}

		@Override
		public View getView(int position, View inView, ViewGroup parent) {
			View view;
			TextView nameView;
			TextView unfollowView;
			View lockView;
			ImageButton notifyButton;
			// Listeners are attached only when a row is inflated. Recycled rows keep them, so the
			// click handler reads its story from the button's tag at click time instead of
			// capturing one.
			if (inView == null) {
				LayoutInflater inflater = getInflater();
				view = inflater.inflate(R.layout.list_item_followed_stories, parent, false);
				nameView = (TextView) view.findViewById(R.id.textView_list_item_followed_stories_story_name);
				lockView = view.findViewById(R.id.view_list_item_followed_stories_lock);
				unfollowView = (TextView) view.findViewById(R.id.textView_will_unfollow);
				notifyButton = (ImageButton) view.findViewById(R.id.imageButton_list_item_followed_stories_notification);
				notifyButton.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Toast.makeText(context, R.string.toast_notification, Toast.LENGTH_SHORT).show();
						return true;
					}
				});
				notifyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Timber.d("Clicked");
						// Both tags are written during binding. The checks make a click before
						// binding do nothing.
						Object pressed = v.getTag(R.id.list_item_followed_stories_notificationPressed);
						Object tagged = v.getTag(R.id.list_item_followed_stories_notificationStory);
						if (tagged != null && tagged instanceof StoryStatus) {
							if (pressed != null && pressed instanceof Integer) {
								int notification = (int)pressed;
								StoryStatus story = (StoryStatus)tagged;
								Timber.d("Story %s clicked for notification, with option %d", story, notification);
								if (v instanceof ImageButton) {
									// Flips 0 and 1, then updates the model and icon before
									// sending, so the row shows the new state without waiting for
									// the server.
									notification = notification == 0 ? 1 : 0;
									story.setNotification(notification);
									updateNotificationButton((ImageButton)v, notification);
								}
								CallbackAdapter.enqueue(ApiClient.getService().editNotification(session.username, session.token, story.getStoryName(), notification), notificationCallback);
							}
						}
					}
				});
				view.setTag(new StoryViewHolder(nameView, unfollowView, lockView, notifyButton));
			} else {
				view = inView;
				StoryViewHolder holder = (StoryViewHolder) view.getTag();
				nameView = holder.nameView;
				lockView = holder.lockView;
				unfollowView = holder.unfollowView;
				notifyButton = holder.notifyButton;
			}
			StoryStatus story = getItem(position);
			nameView.setText(story.getStoryName());
			// Re-tagged on every bind, so a recycled button acts on the story now shown in its
			// row.
			notifyButton.setTag(R.id.list_item_followed_stories_notificationStory, story);
			updateNotificationButton(notifyButton, story.getNotification());
			// An activation flag of 0 shows the lock. INVISIBLE keeps its space, so names stay
			// aligned.
			if (story.getActivated() == 0) {
				lockView.setVisibility(View.VISIBLE);
			} else {
				lockView.setVisibility(View.INVISIBLE);
			}
			// Both branches set every property, since a recycled row may still carry the other
			// state.
			if (selectedStories.contains(story)) {
				nameView.setTextColor(Color.WHITE);
				view.setBackgroundColor(unfollowColor);
				unfollowView.setVisibility(View.VISIBLE);
			} else {
				nameView.setTextColor(Color.BLACK);
				view.setBackgroundColor(Color.WHITE);
				unfollowView.setVisibility(View.GONE);
			}
			return view;
		}

	}
	
}
