/*
 * A full-screen dialog that lists the user's uploads from the server together with pending uploads
 * from the offline queue. Both lists are held in one UploadsListController. reloadUploads drives
 * everything: it enqueues getUserImages with this fragment as the callback and resubscribes to the
 * offline queue's pending uploads. Reloads come from onResume, swipe-to-refresh, the two bus
 * subscribers (delayed by 800 ms) and the delete dialog's result. A long press retries a failed
 * upload, guarded so that only one retry runs at a time. offlineUploadQueue must be set from
 * outside before the view is used.
 */
package no.bridadex.gobi.gui.settings.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.MyUpload;
import no.bridadex.gobi.api.model.MyUploadsResult;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.storage.CacheEntry;
import no.bridadex.gobi.storage.CacheKey;
import no.bridadex.gobi.storage.Position2;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.gui.main.fragment.MyUploadImageFragment;
import no.bridadex.gobi.gui.main.uploads.UploadsAdapter;
import no.bridadex.gobi.gui.main.uploads.UploadsListController;
import no.bridadex.gobi.gui.main.uploads.delegates.UploadDelegate.UploadActions;
import no.bridadex.gobi.gui.main.uploads.delegates.UploadDelegate.UploadData;
import no.bridadex.gobi.manager.offline.upload2.OfflineUploadQueue;
import no.bridadex.gobi.manager.offline.upload2.Upload;
import no.bridadex.gobi.manager.offline.upload2.retry.FailedUploadRetry;
import no.bridadex.gobi.manager.upload.MediaUploader;
import no.bridadex.gobi.manager.upload.state.UploadState;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.sticker.GlideStickerLoader;
import no.bridadex.gobi.util.sticker.StickerLoader;

import retrofit.Callback;

import retrofit2.Response;

import rx.Subscriber;
import rx.Subscription;
import timber.log.Timber;

public class MyUploadsFragment extends FullScreenDialogFragment
	implements SwipeRefreshLayout.OnRefreshListener, FullScreenDialogFragment.OnDismissListener, Callback<MyUploadsResult> {

	private final String emptyMessage = null;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Package-private; read by the retry code inside the anonymous action classes.
	 */
	String username;
	private String token;
	/**
	 * Created in onViewCreated. It receives server items through setItems and offline items
	 * through setPendingItems.
	 */
	UploadsListController uploadsListController;
	/**
	 * Assigned from outside by MyUploadsFragmentInjector and read by reloadUploads and by the
	 * long-press retry.
	 */
	OfflineUploadQueue offlineUploadQueue;
	/**
	 * At most one live subscription to the pending uploads; reloadUploads replaces it and onStop
	 * cancels it.
	 */
	private Subscription uploadsSubscription;
	/**
	 * Bound to the main looper so delayed reloads touch views on the UI thread. onDestroyView
	 * removes all of its queued callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * True while a retry runs. compareAndSet lets only one long press start a retry, and
	 * onCompleted or onError resets it.
	 */
	AtomicBoolean uploadInProgress = new AtomicBoolean(false);
	/**
	 * Holds retry subscriptions. clear() in onStop unsubscribes them but leaves the container
	 * usable for later retries.
	 */
	private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

	@Override
	public void onAttach(Context context) {
		// Dagger injection runs before super.onAttach, so injected members are set before any
		// later lifecycle callback.
		dagger.android.support.AndroidSupportInjection.inject(this);
		super.onAttach(context);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		// Gives the dialog built by the superclass the slide-in and slide-out window animation.
		attributes.windowAnimations = R.style.DialogFullScreenSlideInOut;
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_uploads, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		username = PrefsHelper.getUsername(getActivity());
		token = PrefsHelper.getToken(getActivity());

		swipeRefreshLayout = view.findViewById(R.id.fragment_my_uploads_swipeRefresh);
		recyclerView = view.findViewById(R.id.recyclerView_fragment_my_uploads);
		// The back arrow calls onBackClicked, which dismisses with state loss allowed.
		view.findViewById(R.id.imageView_listItemMyUploadsToolbar_back).setOnClickListener(this::onBackClicked);

		swipeRefreshLayout.setColorSchemeResources(R.color.gobicore_darkGobiBlue, R.color.gobicore_darkGobiGreen);
		swipeRefreshLayout.setOnRefreshListener(this);

		GlideStickerLoader glideStickerLoader;
		StickerLoader jwplayerStickerLoader;
		glideStickerLoader = new GlideStickerLoader(this);
		jwplayerStickerLoader = new StickerLoader(this);

		// Five label strings passed to the controller for its headers.
		UploadsListController.ListLabels labels = new UploadsListController.ListLabels(
				getString(R.string.fragment_my_uploads_title_account),
				getString(R.string.fragment_my_uploads_title_manage_public),
				getString(R.string.fragment_my_uploads_title_manage_private),
				getString(R.string.fragment_my_uploads_title_uploads),
				getString(R.string.fragment_my_uploads_subtitle_uploads)
		);

		// Captured once so the click action below can show dialogs without calling
		// getFragmentManager again.
		final android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();

		UploadActions actions = new UploadActions() {

			@Override
			public void onUploadClicked(UploadData upload) {
				Object tag = upload.getTag();
				// The cast relies on the tag being a MyUpload, which createMyUploadData attaches;
				// createUploadData tags items with an Upload instead.
				MyUploadImageFragment fragment = MyUploadImageFragment.newInstance((MyUpload) tag, 0);
				fragment.setListener(new MyUploadImageFragment.DeleteListener() {
					@Override
					public void onResult(boolean deleted) {
						// The list reloads after the dialog reports a result, whether or not the
						// upload was deleted.
						reloadUploads();
					}
				});
				try {
					// show() can throw IllegalStateException after the fragment's state is saved,
					// which the catch below swallows.
					fragment.show(fragmentManager, "ViewMyUploadImage");
				} catch (IllegalStateException e) {
					// The dialog cannot be shown in the current state; ignore.
				}
			}

			@Override
			public void onUploadLongPressed(UploadData upload, Runnable onStart, Runnable onComplete, Runnable onError) {
				// Retries a failed upload; only one retry runs at a time.
				Upload uploadToRetry = (Upload) upload.getTag();
				if (uploadInProgress.compareAndSet(false, true)) {
					// The uploader gets the application context, so the error toast below does not
					// depend on this fragment staying attached.
					Context applicationContext = getContext().getApplicationContext();
					MediaUploader uploader = new MediaUploader(username, token, MediaUploader.observeOffline(applicationContext));
					Subscription subscription = new FailedUploadRetry(uploader, uploadToRetry, offlineUploadQueue)
						.retry()
						.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(new Subscriber<UploadState>() {
							@Override
							public void onCompleted() {
								onComplete.run();
								uploadInProgress.set(false);
								// One second after completion, the pending queue is read and its
								// size is posted on the main bus as a Position2. This callback is
								// queued on the handler, so onDestroyView cancels it if the view
								// goes first.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										offlineUploadQueue.pendingUploads()
											.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
											.subscribe(new rx.functions.Action1() {
												@Override
												public void call(Object o) {
													postPosition((List<Upload>) o);
												}

												public void postPosition(List<Upload> uploads) {
													BusProvider.getMainBus().post(new Position2(uploads.size()));
												}
											}, new rx.functions.Action1<Throwable>() {
												@Override
												public void call(Throwable throwable) {
													Timber.e(throwable, "Failed to load failed uploads");
												}
											});
									}
								}, 1_000);
							}

							@Override
							public void onError(Throwable e) {
								onError.run();
								uploadInProgress.set(false);
								Toast.makeText(applicationContext, "Reupload failed", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onNext(UploadState uploadState) {
								// Intermediate states are only logged; the item's UI changes only
								// through onStart, onComplete and onError.
								Timber.d("Upload status: %s", uploadState.name());
							}
						});
					// onStart runs after subscribe returns. The subscription is kept so that
					// onStop cancels an unfinished retry.
					onStart.run();
					subscriptions.add(subscription);
				}
			}
		};
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		UploadsAdapter adapter = new UploadsAdapter(LayoutInflater.from(getContext()));
		adapter.setContext(getContext());
		adapter.setMyUploadsMode(true);
		// The controller also receives the per-user preferences for the current username.
		uploadsListController = new UploadsListController(adapter, jwplayerStickerLoader, glideStickerLoader, actions, labels, layoutManager, recyclerView, PrefsHelper.getUserPrefs(getContext(), username));
		recyclerView.setAdapter(adapter);

		// Paired with the unregister(this) call on the same main bus in onDestroyView().
		BusProvider.getMainBus().register(this);
	}

	private void onBackClicked(View view) {
		// Allowing state loss avoids an exception if the back arrow is tapped after state has been
		// saved.
		dismissAllowingStateLoss();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A null token removes every queued runnable, including delayed reloads and the delayed
		// count post.
		handler.removeCallbacksAndMessages(null);
		BusProvider.getMainBus().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every call to onResume(), not only the first.
		reloadUploads();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops updates for pending items while stopped; onResume resubscribes through
		// reloadUploads.
		if (uploadsSubscription != null) {
			uploadsSubscription.unsubscribe();
			uploadsSubscription = null;
		}

		subscriptions.clear();
	}

	@Subscribe
	public void onMyUploadsChanged(CacheKey cacheKey) {
		Timber.d("onMyUploadsChanged called");
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				reloadUploads();
			}
		}, 800L);
	}

	@Subscribe
	public void onUpdateStories(CacheEntry cacheEntry) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				reloadUploads();
			}
		}, 800L);
	}

	@Override
	public void onRefresh() {
		reloadUploads();
	}

	void reloadUploads() {
		// The spinner is turned off again in success or failure once the server call answers.
		swipeRefreshLayout.setRefreshing(true);
		Timber.d("reloadUploads: Reloading uploads");
		CallbackAdapter.enqueue(
			ApiClient.getService().getUserImages(username, token),
			this
		);

		// The old subscription is dropped first, so only one listener ever feeds setPendingItems.
		if (uploadsSubscription != null) {
			uploadsSubscription.unsubscribe();
			uploadsSubscription = null;
		}
		uploadsSubscription = offlineUploadQueue.pendingUploads()
			.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
			.subscribe(new rx.functions.Action1() {
					@Override
					public void call(Object o) {
						handleUploads((List<Upload>) o);
					}

					public void handleUploads(List<Upload> uploads) {
						Timber.d("Failed uploads loaded: %s", uploads.size());
						// Order is kept: each pending Upload becomes one UploadData at the same
						// position.
						List<UploadData> uploadDatas = new ArrayList<>(uploads.size());
						for (Upload upload : uploads) {
							uploadDatas.add(createUploadData(upload));
						}
						uploadsListController.setPendingItems(uploadDatas);
					}
			}, new rx.functions.Action1() {
				@Override
				public void call(Object o) {
					handleError((Throwable) o);
				}

				public void handleError(Throwable throwable) {
					Timber.e(throwable, "Failed to load failed uploads");
				}
			});
	}

	UploadData createUploadData(Upload upload) {
		String imagePath = upload.getSavedUpload().getImagePath();
		boolean video = upload.getSavedUpload().isVideo();
		float duration = upload.getMetaData().getDuration();
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		// Story names are joined one per line, preferring the display name. Stories "A" and one
		// with an empty display name and story "b" give "A\nb".
		for (StoryToSendTo story : upload.getStories()) {
			if (first) {
				first = false;
			} else {
				builder.append("\n");
			}
			builder.append(!TextUtils.isEmpty(story.getStoryDisplayName()) ? story.getStoryDisplayName() : story.getStory());
		}
		// Offline items get zero likes, views and date, an empty name and no stickers. The local
		// image path takes the URL's place and the local flag is true.
		UploadData data = new UploadData(0, builder.toString(), duration, "", imagePath, video, true, false, false, 0, new ArrayList<>(), 0L);
		data.setTag(upload);
		return data;
	}

	private static boolean isZipUpload(MyUpload upload) {
		// The suffix is tested without a dot, so "a.zip" gives true.
		return upload.getName().endsWith("zip");
	}

	private UploadData createMyUploadData(MyUpload upload) {
		boolean isZipUpload = isZipUpload(upload);
		// Falls back to the story identifier when the display name is null or empty.
		String storyDisplayName = !TextUtils.isEmpty(upload.getStoryDisplayName()) ? upload.getStoryDisplayName() : upload.getStory();
		UploadData uploadData = new UploadData(upload.getLikes(), storyDisplayName, upload.getDuration(),
			upload.getName(), upload.getUrl(), isZipUpload, upload.isLocal(),
			upload.isPending(), upload.isDeleted(), upload.getSeen(), upload.getStickers(), upload.getDate());
		// The tag lets onUploadClicked cast back to the MyUpload.
		uploadData.setTag(upload);
		return uploadData;
	}

	@Override
	public void success(MyUploadsResult myUploadsResult, Response response) {
		List<MyUpload> uploadlist;

		// With "success" and a null list, the spinner stops and the shown items stay as they were.
		// With "failed", the list is emptied. Any other status leaves the items unchanged.
		if ("success".equals(myUploadsResult.getStatus())) {
			if ((uploadlist = myUploadsResult.getUploads()) == null) {
				swipeRefreshLayout.setRefreshing(false);
				return;
			}

			Timber.d("uploadlistSize: %s", uploadlist.size());

			List<UploadData> uploads = new ArrayList<>(uploadlist.size());
			for (MyUpload upload : uploadlist) {
				uploads.add(createMyUploadData(upload));
			}

			Timber.d("Loaded MyUploads. Size: %d", uploads.size());

			uploadsListController.setItems(uploads);

		} else if ("failed".equals(myUploadsResult.getStatus())) {
			uploadsListController.setItems(Collections.<UploadData>emptyList());
		}

		swipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void failure(Throwable error) {
		// A failed request leaves the current items in place and only stops the spinner.
		swipeRefreshLayout.setRefreshing(false);
		Timber.e(error, "Failed to get my uploads");
	}

	@Override
	public void onStart() {
		super.onStart();
		// One screen view event is posted each time the fragment starts.
		BusProvider.getBackgroundBus().post(new ScreenViewEvent("My Uploads"));
	}

	@Override
	public void onDismissed(FullScreenDialogFragment dialog) {
		// Each call posts the same screen view event as onStart.
		BusProvider.getBackgroundBus().post(new ScreenViewEvent("My Uploads"));
	}
}
