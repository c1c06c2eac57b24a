/*
 * Fills a story list adapter from two sources: the offline cache, which shows something at once,
 * and the server's followed-stories call, whose result replaces the list and is saved back to the
 * cache. A second server call fetches owned (verified admin) stories into pendingStories, which
 * drive the pending section, the owner check and the element totals posted on the main bus.
 * refresh() starts the local and remote loads together, and the refreshing and remoteLoaded flags
 * stop a late cache result from overwriting server data. Click and menu listeners are put on the
 * adapter only when server data arrives. The @Subscribe methods reload from the server whenever
 * the presenter receives those bus events.
 */
package no.bridadex.gobi.gui.main.stories;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.view.MenuItem;
import android.view.View;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.AdminStory;
import no.bridadex.gobi.api.model.FollowedStoriesResult;
import no.bridadex.gobi.api.model.StoryStatus;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.api.model.VerifiedAdminStory;
import no.bridadex.gobi.api.model.VerifiedAdminStoryResult;
import no.bridadex.gobi.api.model.YourAdminStories;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.bus.ElementCountEvent;
import no.bridadex.gobi.bus.events.ImageCountChangedEvent;
import no.bridadex.gobi.bus.events.LocalStoriesChangedEvent;
import no.bridadex.gobi.bus.events.PendingChangedEvent;
import no.bridadex.gobi.storage.CacheEntry;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.gui.story2.CreateStoryFragment;
import no.bridadex.gobi.gui.main.activity.CameraButtonClickListener;
import no.bridadex.gobi.gui.main.dialogs.StoryPopupDialog;
import no.bridadex.gobi.gui.main.list.item.StatusListItem;
import no.bridadex.gobi.gui.main.list.item.StoryListItem;
import no.bridadex.gobi.gui.ownedstories.OwnedStoriesFragment;
import no.bridadex.gobi.gui.ownedstories.OwnedStoryFragment;
import no.bridadex.gobi.gui.story3.ViewStoryFragment;
import no.bridadex.gobi.manager.offline.cache.OfflineStore;
import no.bridadex.gobi.manager.offline.cache.OfflineStoryCache;
import no.bridadex.gobi.util.RateLimiter;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.callback.UnfollowGroupCallback;

import retrofit.Callback;
import timber.log.Timber;

/**
 * Part of the <i>Presenter</i> (in the <i>Model-View-Presenter</i> sense)
 * for the Stories list.
 * <p>
 * Runs queries.
 */
public class StoryListPresenter implements OwnedStoriesFragment.CountListener, StoryPopupDialog.StoryChangeListener, Callback {
	/**
	 * How newly loaded statuses are broadcast.
	 */
	public interface Listener {
		/**
		 * Report that a response to the followed stories request arrived.
		 */
		void onLoaded();

		/**
		 * Report an error when attempting to load a list of stories.
		 */
		void onLoadFailed();
	}

	private final Context context;
	private String apiKey;
	private String userToken;
	/**
	 * Last followed list from the server; it stays null until a "success" response, and viewStory
	 * changes its items in place.
	 */
	private List<StoryStatus> stories;
	private final SharedPreferences prefs;
	private OfflineStore offlineManager;
	/**
	 * Set by refresh() and cleared only by the local load when it finds that server data already
	 * arrived.
	 */
	private boolean refreshing;
	/**
	 * Set on the first successful followed-stories response; no shown code clears it.
	 */
	private boolean remoteLoaded;
	private FragmentManager fragmentManager;
	private Fragment fragment;
	private CameraButtonClickListener hostActivity;
	private StoryListAdapter adapter;
	private Listener listener;
	/**
	 * Null until an admin meta response carries data; onPendingChanged and isAdminStory treat null
	 * as having no owned stories.
	 */
	private Collection<VerifiedAdminStory> pendingStories;
	/**
	 * Set by onPendingChanged so that the next loadRemoteStories skips one admin meta reload; that
	 * call then clears it.
	 */
	private boolean pendingChanged;
	/**
	 * Lowercased names from getAdminStories; null means they were never fetched, which is the only
	 * case in which loadRemoteStories requests them.
	 */
	private Set<String> adminStoryNames;

	public StoryListPresenter(Fragment fragment, CameraButtonClickListener hostActivity) {
		this.fragment = fragment;
		this.hostActivity = hostActivity;
		fragmentManager = fragment.getFragmentManager();
		offlineManager = OfflineStoryCache.create(fragment.getContext());
		// The adapter starts with an empty list; its two view callbacks open the create dialog and
		// the owned-stories list.
		adapter = new StoryListAdapter(
				fragment,
				new ArrayList<>(0),
				view -> openCreateStoryDialog(fragment, view),
				view -> onShowOwnedClicked(view));
		Context fragmentContext = fragment.getContext();
		// Only the application context is kept, so the presenter holds no Activity context through
		// it.
		context = fragmentContext.getApplicationContext();
		// userToken is read from the stored username and apiKey from the stored token; the request
		// methods pass them in that order.
		userToken = PrefsHelper.getUsername(fragmentContext);
		apiKey = PrefsHelper.getToken(fragmentContext);
		// Per-user preferences keyed by that username, which store "hiddenPendingDate".
		prefs = PrefsHelper.getUserPrefs(fragmentContext, userToken);
	}

	private void openCreateStoryDialog(Fragment fragment, View view) {
		CreateStoryFragment dialog = CreateStoryFragment.newInstance(1, "");
		// The list fragment is set as target so the dialog can deliver its result to it.
		dialog.setTargetFragment(fragment, 0);
		dialog.show(fragmentManager, "createStoryNameDialog");
	}

	private void onShowOwnedClicked(View view) {
		showOwnedStories();
	}

	public StoryListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Both loads are asynchronous, so the remote answer may arrive before the local one;
	 * loadLocalStories checks the flags for that case.
	 */
	public void refresh() {
		refreshing = true;
		loadLocalStories();
		loadRemoteStories();
	}

	/**
	 * Sets the count of the pending story that matches the event and sums all counts: with counts
	 * 3 and 5, an event setting the first to 1 posts a total of 6.
	 */
	@Subscribe
	public void onPendingChanged(PendingChangedEvent event) {
		if (pendingStories == null) {
			return;
		}
		int total = 0;
		for (VerifiedAdminStory s : pendingStories) {
			if (s.getName().equals(event.getStoryName())) {
				s.setElementCount(event.getCount());
			}
			total += s.getElementCount();
		}
		adapter.updateAdminStories(pendingStories);
		BusProvider.getMainBus().post(new ElementCountEvent(total, 2));
		pendingChanged = true;
	}

	/**
	 * Populate the status list with the stories we have stored in local
	 * storage, without attempting to update statuses by checking the network.
	 * <p>
	 * If remote stories were already loaded during a refresh, the local ones
	 * are discarded.
	 */
	private void loadLocalStories() {
		offlineManager.load(new OfflineStore.LoadCallback() {
			@Override
			public void onResult(boolean exists) {
				Timber.d("Local stories loaded");
				// During a refresh, once server data has been applied, the cached list is older
				// and would replace it, so it is dropped and the refresh ends.
				if (refreshing && remoteLoaded) {
					Timber.d("Remote trumps local. Aborting");
					refreshing = false;
					return;
				}
				if (exists) {
					List<StoryToSendTo> stories = offlineManager.getStories();
					List<StoryStatus> stataii = new ArrayList<>(stories.size());
					for (StoryToSendTo s : stories) {
						// Cached entries hold only name, display name and thumbnail, so the other
						// status fields get fixed values.
						stataii.add(new StoryStatus(s.getStory(), s.getStoryDisplayName(), 0, 0, 1, 0, null, null, s.getThumbnail()));
					}
					adapter.setStories(stataii);
				} else {
					adapter.setStories(Collections.emptyList());
				}
			}
		});
	}

	public void loadRemoteStories() {
		String key = userToken;
		String token = apiKey;
		// This presenter is the callback, so success() or failure() below receives the response.
		CallbackAdapter.enqueue(ApiClient.getService().getFollowedStoriesUpdate(key, token), this);
		// Admin story names are requested once per presenter; later reloads skip the call.
		if (adminStoryNames == null) {
			YourStoriesCallback callback = new YourStoriesCallback();
			CallbackAdapter.enqueue(ApiClient.getService().getAdminStories(key, token), callback);
		}
		if (!pendingChanged) {
			loadAdminStories();
		}
		pendingChanged = false;
	}

	public void loadAdminStories() {
		String key = userToken;
		String token = apiKey;
		AdminStoriesCallback callback = new AdminStoriesCallback();
		CallbackAdapter.enqueue(ApiClient.getService().getAdminMetaUpdate(key, token), callback);
	}

	public void onFollowedStories(FollowedStoriesResult result, retrofit2.Response response) {
		if (listener != null) {
			listener.onLoaded();
		}
		Timber.d("Followed stories. Result: %s", result.getStatus());
		// The listener is told about any response, but a status other than "success" leaves the
		// list and the cache unchanged.
		if ("success".equals(result.getStatus())) {
			remoteLoaded = true;
			if (result.getStories() == null) {
				// A null list shows as empty, but the cache is not overwritten in that case.
				stories = new ArrayList<>(0);
			} else {
				stories = result.getStories();
				ArrayList<StoryToSendTo> send = new ArrayList<>(stories.size());
				for (StoryStatus status : stories) {
					send.add(new StoryToSendTo(status.getStoryName(), status.getStoryDisplayName(), status.getActivated(), status.getStoryType(), status.getThumbnail()));
					status.getNewCount();
				}
				OfflineStore.SaveCallback callback = new OfflineStore.SaveCallback() {
					@Override
					public void onResult(boolean success) {
						BusProvider.getMainBus().post(new LocalStoriesChangedEvent());
						Timber.d("LocalStoriesChanged");
					}
				};
				// The cache is replaced with the new list, and LocalStoriesChangedEvent is posted
				// when the save ends, whatever its success flag.
				offlineManager.setStories(send);
				offlineManager.save(callback);
			}
			adapter.setStories(stories);
			adapter.setStoryClickListener(new StoryListAdapter.StoryActionListener() {
				@Override
				public void onStoryClicked(StoryStatus story) {
					if (story == null) {
						return;
					}
					// A story with unread items whose count is not hidden opens the viewer at the
					// unread position; every other tap opens the popup.
					if (story.getNewCount() != 0 && !story.isHideNewImageCount()) {
						viewStory(story, false);
					} else {
						openStoryDialog(story);
					}
				}

				@Override
				public boolean onStoryLongClicked(StoryStatus story) {
					if (story != null) {
						openStoryDialog(story);
					}
					// Long clicks are always reported as handled, even for a null story.
					return true;
				}

			});
		}
	}

	@Override
	public void success(Object result, retrofit2.Response response) {
		// The cast holds only because this object is enqueued as the callback for the
		// followed-stories request alone.
		onFollowedStories((FollowedStoriesResult) result, response);
	}

	private void openOwnedStory(VerifiedAdminStory story) {
		OwnedStoryFragment.newInstance(story.getName(), story.getStoryDisplayName(), story.getThumbnail(), story.getPrivateType())
				.show(fragmentManager, "ownedStoryFragment");
	}

	private void openStoryDialog(StoryStatus story) {
		// Taps that come too soon after the last one are dropped, so repeated taps do not stack
		// dialogs.
		if (!RateLimiter.getInstance().isReady(RateLimiter.SHORT_DELAY)) {
			return;
		}
		StoryPopupDialog dialog;
		// Only the owner dialog reports edits back through onStoryChanged.
		if (isAdminStory(story)) {
			dialog = StoryPopupDialog.newInstance(story, userToken, apiKey, StoryPopupDialog.TYPE_OWNER).setStoryChangeListener(this);
		} else {
			dialog = StoryPopupDialog.newInstance(story, userToken, apiKey, StoryPopupDialog.TYPE_MEMBER);
		}
		dialog.setTargetFragment(fragment, 0);
		dialog.setCameraListener(hostActivity);
		try {
			// show() throws IllegalStateException after the fragment state is saved; the tap is
			// then lost.
			dialog.show(fragmentManager, "dialog_story");
		} catch (IllegalStateException ise) {
			// The dialog could not be shown; ignored
		}
	}

	/**
	 * Exact, case-sensitive name match against the pending stories, not against the lowercased
	 * adminStoryNames.
	 */
	private boolean isAdminStory(StoryStatus story) {
		if (pendingStories == null) {
			return false;
		}
		String storyName = story.getStoryName();
		for (VerifiedAdminStory s : pendingStories) {
			if (s.getName().equals(storyName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void failure(Throwable error) {
		if (listener != null) {
			listener.onLoadFailed();
		}
		// On network failure the list falls back to the cached stories.
		loadLocalStories();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Package-private, called by YourStoriesCallback; names are lowercased, so later lookups must
	 * lowercase too.
	 */
	void updateAdminStories(List<AdminStory> adminStories) {
		Set<String> stories = new HashSet<>();
		for (AdminStory story : adminStories) {
			stories.add(story.getStory().toLowerCase());
		}
		Timber.d("Updated admin stories: %s", stories);
		adminStoryNames = stories;
	}

	@Subscribe
	public void onUpdateStoriesEvent(CacheEntry event) {
		loadRemoteStories();
	}

	@Subscribe
	public void onImageCountChanged(ImageCountChangedEvent event) {
		loadRemoteStories();
	}

	private void viewStory(StoryStatus story, boolean resetUnreadCount) {
		if (!RateLimiter.getInstance().isReady(RateLimiter.SHORT_DELAY)) {
			return;
		}
		int newCount = story.getNewCount();
		String storyName = story.getStoryName();
		// -1 goes with a reset of the unread count; otherwise the viewer starts at the unread
		// count, for example 4 for four new items.
		int startIndex = resetUnreadCount ? -1 : newCount;
		ViewStoryFragment viewStoryFragment = ViewStoryFragment.newInstance(
				storyName,
				story.getStoryDisplayName(),
				startIndex,
				resetUnreadCount,
				story.getStoryType(),
				null);
		viewStoryFragment.setTargetFragment(fragment, 0);
		try {
			viewStoryFragment.show(fragmentManager, "ViewStoryFragment");
			// After the viewer opens, every other story whose count was hidden gets its flag
			// cleared and its count set to zero; the story being opened keeps its flag.
			if (stories != null) {
				boolean change = false;
				for (int x = 0; x < stories.size(); x++) {
					StoryStatus s = stories.get(x);
					if (s.isHideNewImageCount()) {
						if (!story.getStoryName().equals(s.getStoryName())) {
							s.setHideNewImageCount(false);
							s.setNewCount(0);
							change = true;
						}
					}
				}
				if (change) {
					// The adapter is refreshed 80 ms later on the main looper rather than at once.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							adapter.setStories(stories);
						}
					}, 80);
				}
			}
		} catch (IllegalStateException e) {
			Timber.v(e, "Failed to view story %s", storyName);
		}
	}

	public void openStoryView(StoryStatus story) {
		// The popup is closed first, with state loss allowed, so the viewer does not open under
		// it.
		Fragment openDialogFragment = fragmentManager.findFragmentByTag("dialog_story");
		if (openDialogFragment instanceof android.support.v4.app.DialogFragment) {
			((android.support.v4.app.DialogFragment) openDialogFragment).dismissAllowingStateLoss();
		}
		viewStory(story, true);
	}

	/**
	 * Asks before unfollowing; only "yes" dismisses the popup and sends the unCreateStory request.
	 */
	public void confirmUnfollow(final StoryStatus story, final javax.inject.Provider<UnfollowGroupCallback> callbackProvider) {
		Resources r = fragment.getResources();
		new MessageDialogFragment.Builder()
				.setTitleRes(R.string.dialog_story_title_unfollow)
				.setMessage(r.getString(R.string.dialog_story_unfollow_text, story.getStoryDisplayName()))
				.setPositiveButton(R.string.yes, new MessageDialogFragment.ClickListener() {
					@Override
					public void onClick(MessageDialogFragment dialog, int which) {
						Fragment openDialogFragment = fragmentManager.findFragmentByTag("dialog_story");
						if (openDialogFragment instanceof android.support.v4.app.DialogFragment) {
							((android.support.v4.app.DialogFragment) openDialogFragment).dismissAllowingStateLoss();
						}
						// A fresh callback is taken from the provider on each confirmation and
						// given the story so it can act on it when the response comes.
						UnfollowGroupCallback callback = callbackProvider.get();
						callback.setStory(new StoryToSendTo(story.getStoryName(), story.getStoryDisplayName(), story.getActivated(), story.getStoryType(), story.getThumbnail()));
						CallbackAdapter.enqueue(ApiClient.getService().unCreateStory(userToken, apiKey, story.getStoryName()), callback);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.dialog_cancel, MessageDialogFragment.NoOpClickListener.INSTANCE)
				.build()
				.show(fragmentManager, "dialog_unfollow");
	}

	/**
	 * Called by OwnedStoriesFragment: the new total is posted at once, then the server data is
	 * reloaded.
	 */
	@Override
	public void onCountChanged(int total) {
		BusProvider.getMainBus().post(new ElementCountEvent(total, 2));
		loadRemoteStories();
	}

	@Override
	public void onStoryChanged(StoryStatus status) {
		// A negative position means the story has no row; a wrong cast or a stale index is caught
		// and only printed.
		if (status.getPositionInList() >= 0) {
			try {
				((StatusListItem) adapter.getItem(status.getPositionInList())).setStatus(status);
				adapter.notifyItemChanged(status.getPositionInList());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Storing the newest pending date keeps the section hidden until a newer pending story appears
	 * (see updatePendingVisibility). Only the popup menu calls this, and that menu is set after
	 * setPendingStories, so pendingStories is non-null here.
	 */
	private void hidePending() {
		long newestDate = newestPendingDate();
		prefs.edit().putLong("hiddenPendingDate", newestDate).apply();
		getAdapter().setAdminsHidden(true);
		getAdapter().updateAdminStories(pendingStories);
	}

	/**
	 * Returns 0 for an empty collection; it throws if pendingStories is null.
	 */
	private long newestPendingDate() {
		long newestDate = 0;
		for (VerifiedAdminStory s : pendingStories) {
			if (s.getNewestDate() > newestDate) {
				newestDate = s.getNewestDate();
			}
		}
		return newestDate;
	}

	private void showOwnedStories() {
		OwnedStoriesFragment fragment = OwnedStoriesFragment.newInstance();
		fragment.setListener(this);
		fragment.show(fragmentManager, "ownedStoriesFragment");
	}

	/**
	 * The collection is stored before the visibility check because newestPendingDate reads the
	 * field.
	 */
	private void setPendingStories(Collection<VerifiedAdminStory> stories) {
		pendingStories = stories;
		updatePendingVisibility();
		getAdapter().updateAdminStories(stories);
		int total = 0;
		for (VerifiedAdminStory s : pendingStories) {
			total += s.getElementCount();
		}
		BusProvider.getMainBus().post(new ElementCountEvent(total, 2));
	}

	private void updatePendingVisibility() {
		// With a stored date of 1000, a newest date of 1200 shows the section and resets the
		// stored date to 0, while a newest date of 1000 keeps it hidden; an empty collection gives
		// 0 > 0, which is false, so it stays hidden.
		boolean newerPending = newestPendingDate() > prefs.getLong("hiddenPendingDate", 0);
		if (newerPending) {
			getAdapter().setAdminsHidden(false);
			prefs.edit().putLong("hiddenPendingDate", 0).apply();
		} else {
			getAdapter().setAdminsHidden(true);
		}
	}

	/**
	 * Handles getAdminStories; a null story list keeps adminStoryNames null, so the next reload
	 * asks again.
	 */
	class YourStoriesCallback implements Callback {
		@Override
		public void success(Object result, retrofit2.Response response) {
			onYourStories((YourAdminStories) result, response);
		}

		public void onYourStories(YourAdminStories result, retrofit2.Response response) {
			if (result.getStories() != null) {
				updateAdminStories(result.getStories());
			}
		}

		@Override
		public void failure(Throwable error) {
			Timber.e(error, "Failed to fetch your stories");
		}
	}

	/**
	 * Handles getAdminMetaUpdate; when data is missing, the previous pending stories and listeners
	 * stay in place.
	 */
	private class AdminStoriesCallback implements Callback {
		@Override
		public void success(Object result, retrofit2.Response response) {
			onAdminStories((VerifiedAdminStoryResult) result, response);
		}

		public void onAdminStories(VerifiedAdminStoryResult result, retrofit2.Response response) {
			if (result.getData() == null || result.getData().getStories() == null) {
				return;
			}
			setPendingStories(result.getData().getStories());
			// Listeners are set again on each response and replace the earlier ones.
			adapter.setAdminStoryListener(new StoryListAdapter.AdminStoryListener() {
				@Override
				public void onAdminStoryClicked(StoryListItem story) {
					if (story == null || story.getStory() == null) {
						return;
					}
					openOwnedStory(story.getStory());
				}
			});

			adapter.setPopupMenuListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
						case R.id.menuPending_hide:
							hidePending();
							break;
						case R.id.menuPending_showAll:
							showOwnedStories();
							break;
					}
					return true;
				}
			});
		}

		@Override
		public void failure(Throwable error) {
			//Ignore problem without notifying the user.
		}
	}
}
