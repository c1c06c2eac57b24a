/*
 * Hosts a two-page LayeredPager with the camera preview at page 0 and the stories list overlay at
 * page 1, and ties swipe progress, scroll state and touches between them. onCreate builds both
 * fragments and registers with the main bus. It then moves to page 1 and deactivates the camera
 * after three seconds. Later scroll-state changes switch the preview, paging and blurred
 * background on or off and post screen-view events. Each resume validates credentials, loads
 * feature flags with a FeatureLoader fallback, and walks stored deep-link group invites one dialog
 * at a time. Bus subscribers react to video capture, reply requests, created stories and invites.
 */
package no.bridadex.gobi.gui.main.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.RenderScript;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import dagger.android.DispatchingAndroidInjector;

import java.net.UnknownHostException;
import java.util.List;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.bus.EmptyMarker;
import no.bridadex.gobi.bus.Flag;
import no.bridadex.gobi.bus.GroupJoinEvent;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.storage.CacheEntry;
import no.bridadex.gobi.media.StoryThumbnail;
import no.bridadex.gobi.dagger.modules.MainActivitySubcomponent;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.gui.insets.InsetsDispatcher;
import no.bridadex.gobi.gui.login.activity.LoginActivity;
import no.bridadex.gobi.gui.main.camera.gesture.CameraTouchListener;
import no.bridadex.gobi.gui.main.camera.gesture.CameraTouchListener2;
import no.bridadex.gobi.gui.main.camera.gesture.PagerTouchListener;
import no.bridadex.gobi.gui.main.fragment.EditPhotoFragment;
import no.bridadex.gobi.gui.main.fragment.SettingsFragment;
import no.bridadex.gobi.gui.main.stories.MainListFragment;
import no.bridadex.gobi.gui.ownedstories.OwnedStoriesFragment;
import no.bridadex.gobi.input.KeyHandlingActivity;
import no.bridadex.gobi.manager.feature.Feature;
import no.bridadex.gobi.manager.feature.FeatureFetcher;
import no.bridadex.gobi.manager.feature.FeatureLoader;
import no.bridadex.gobi.manager.feature.FeatureRegistry;
import no.bridadex.gobi.manager.feature.FeatureSaver;
import no.bridadex.gobi.manager.invite.InviteStore;
import no.bridadex.gobi.manager.offline.upload2.OfflineUploadQueue;
import no.bridadex.gobi.notification.PendingNotificationManager;
import no.bridadex.gobi.notification.StoryNotificationManager;
import no.bridadex.gobi.sdk.camera.listener.RecordListener;
import no.bridadex.gobi.sdk.camera2.ScreenUtils;
import no.bridadex.gobi.sdk.camerascreen.CameraFragment;
import no.bridadex.gobi.sticker.challenge.ChallengeTrigger;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.ViewUtils;
import no.bridadex.gobi.view.LayeredPager;

import rx.Single;
import rx.Subscription;

import jonathanfinerty.once.Once;
import timber.log.Timber;

/**
 * OnTouchListener is used to route touches by view tag, OnDismissListener re-posts the screen view
 * after a full-screen dialog closes, and RecordListener is handed to EditPhotoFragment in
 * onStoryCreated.
 */
public class MainActivity extends KeyHandlingActivity implements View.OnTouchListener, dagger.android.support.HasSupportFragmentInjector, FullScreenDialogFragment.OnDismissListener, RecordListener {
    /**
     * Shared by every instance and filled once in the static block; the receiver is registered
     * with it in onStart and unregistered in onStop.
     */
    private static final IntentFilter notificationIntentFilter = new IntentFilter();
    protected MainActivitySubcomponent injector;
    DispatchingAndroidInjector<Fragment> fragmentInjector;

    Credentials credentials;
    OfflineUploadQueue uploadManager;
    FeatureRegistry featureManager;
    ChallengeTrigger stickerManager;
    private Bitmap capturedBitmap;
    private LayeredPager layeredPager;
    private CameraTouchListener captureTouchHandler;
    private CameraTouchListener2 secondaryTouchHandler;
    private PagerTouchListener pagerTouchHandler;
    private MainListFragment overlayController;
    private CameraFragment cameraPreviewController;
    private Handler handler;
    private FragmentManager fragmentManager;
    private FrameLayout captureFrame;
    private Button captureButton;
    private RenderScript renderScript;
    private boolean firstLaunch = true;
    private Boolean fromClosedCamera = false;

    static {
        notificationIntentFilter.addAction("no.bridadex.gobi.notification.notifyStoryUpdates");
        notificationIntentFilter.addAction("no.bridadex.gobi.notification.notifyPending");
        // Priority 1 is above the default of 0, so for ordered broadcasts this receiver runs
        // before default-priority receivers and can abort the broadcast before they see it.
        notificationIntentFilter.setPriority(1);
    }

    /**
     * Only active between onStart and onStop, so story-update and pending broadcasts are swallowed
     * just while the activity is visible.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean isStoryUpdate = "no.bridadex.gobi.notification.notifyStoryUpdates".equals(action);
            final boolean isPending = "no.bridadex.gobi.notification.notifyPending".equals(action);
            if (isStoryUpdate || isPending) {
                // Don't show notifications if we are watching the stories
                Timber.d("Main activity got intent for notifications. Aborting it.");
                // abortBroadcast only has an effect on ordered broadcasts; for a normal broadcast
                // the other receivers still get it.
                abortBroadcast();
                final String storyName = intent.getStringExtra("str.storyName");
            }
        }
    };

    @Override
    public dagger.android.AndroidInjector<Fragment> supportFragmentInjector() {
        return this.fragmentInjector;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so fields such as stickerManager, used in bus
        // registration below, and credentials, used on resume, are set first.
        dagger.android.AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        this.handler = new Handler();
        // The theme is changed before setContentView so that it applies to the inflated layout;
        // tall screens keep the default theme.
        if (!ScreenUtils.isTallScreen()) {
            setTheme(R.style.AppThemeFullScreen);
        }
        setContentView(R.layout.activity_main);
        // Removing the window background leaves all drawing to the layout and the blurred pager
        // background.
        getWindow().setBackgroundDrawable(null);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Intent intent = getIntent();
        if (intent != null) {
            Timber.d("onCreate with intent action %s", intent.getAction());
            // The owned-stories dialog for this action is opened only when the activity is
            // created; onNewIntent ignores the same action.
            if ("no.bridadex.gobi.showAdminPending".equals(intent.getAction())) {
                showOwnedStories();
            }
        }
        layeredPager = (LayeredPager) findViewById(R.id.LayeredPager_activityDebugMain_container);
        ViewGroup mainLayout = (ViewGroup) findViewById(R.id.viewGroup_main_activity_container);
        // OnApplyWindowInsetsListener exists only from API 21, so older devices get no insets
        // dispatching.
        if (Build.VERSION.SDK_INT >= 21) {
            mainLayout.setOnApplyWindowInsetsListener(new InsetsDispatcher(mainLayout));
        }

        // Controller
        overlayController = new MainListFragment();

        // Init the base camera page & listener
        cameraPreviewController = new CameraFragment();
        // The camera's can-start callback sends the pager to page 1, and its exit callback
        // performs any camera return that CameraButtonClickListener deferred.
        cameraPreviewController.setOnCanStartListener(() -> onCameraPageClosed());
        cameraPreviewController.setOnExitListener(() -> resumeCameraIfPending());
        fragmentManager = getSupportFragmentManager();

        // Fragment & button handling
        this.layeredPager.setPages(cameraPreviewController, overlayController, fragmentManager);
        // Detect if the page is inbetween pages
        this.layeredPager.setOnScrollStateChangedListener(state -> onScrollStateChanged(state));
        // Moves the header and the camera swipe progress against each other; for example, with
        // xOffsetPixel 0.25, xOffsetPercent 0 and a header height of 100, the header fades to 0.75
        // and shifts to -25, and the camera progress becomes 0.75.
        this.layeredPager.setOnOverlayPositionChangedListener(new LayeredPager.OverlayPositionListener() {
            @Override
            public void onOverlayPositionChanged(final float xOffsetPixel, final int xOffsetPercent) {
                // Bring the scrolled overlay in and out of view
                overlayController.fadeHeader(1f - xOffsetPixel);
                overlayController.translateHeader(-xOffsetPercent - xOffsetPixel * overlayController.getHeaderHeight());
                // ... and opposite on the camera
                cameraPreviewController.setSwipeProgress(1f - xOffsetPixel);
            }
        });
        // Lets the pager's children draw outside its bounds during the layered slide.
        this.layeredPager.setClipChildren(false);
        // Camera overlay touch
        captureFrame = (FrameLayout) findViewById(R.id.frameLayout_activityDebugMain_capture);
        captureButton = (Button) findViewById(R.id.Button_activityDebugMain_captureButton);
        // The button itself takes no clicks; touches land on captureFrame and reach
        // CameraTouchListener, which is given the button, through onTouch.
        captureButton.setClickable(false);
        captureFrame.setClickable(true);
        captureFrame.setLongClickable(true);
        captureTouchHandler = new CameraTouchListener(captureButton,
                cameraPreviewController, layeredPager, overlayController, this);
        pagerTouchHandler = new PagerTouchListener(layeredPager);
        secondaryTouchHandler = new CameraTouchListener2(cameraPreviewController);
        // The tags pick the handler in onTouch: 1 goes to captureTouchHandler, 3 to
        // pagerTouchHandler.
        captureFrame.setTag(1);
        captureFrame.setOnTouchListener(this);
        layeredPager.setTag(3);
        layeredPager.setOnTouchListener(this);
        // The overlay gets a listener that returns to the camera page, or defers that while the
        // camera is flipping.
        overlayController.setActivityHost(
                new CameraButtonClickListener(cameraPreviewController, layeredPager,
                        overlayController, this));

        // Used by updateBackground to blur preview snapshots, and destroyed in onDestroy.
        renderScript = RenderScript.create(this);
        // Render on top of the fragments
        View screenRoundnessView = new View(this);
        screenRoundnessView.setBackgroundResource(R.drawable.rounded_rect_app_cutout);
        // addContentView adds the view on top of the existing content, so the rounded cutout
        // drawable covers both pager pages.
        getWindow().addContentView(
                screenRoundnessView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Handle events through our bus
        BusProvider.EventBus bus = BusProvider.getMainBus();
        // Both registrations are undone in onDestroy.
        bus.register(this);
        bus.register(stickerManager);

        // Posting waits until the pager is attached and laid out before animating. The 3000 ms
        // delayed deactivation that follows is removed in onDestroy if it has not yet run.
        layeredPager.post(() -> showGroupsPage());

        // Deactivate the camera preview after a short delay
        this.handler.postDelayed(() -> deactivateCameraDelayed(), 3000);
    }

    /**
     * Runs from the camera's can-start listener set in onCreate.
     */
    private void onCameraPageClosed() {
        Timber.d("Camera page closed");
        layeredPager.animateToPage(1);
    }

    /**
     * Set by CameraButtonClickListener when the camera is flipping, and consumed at most once by
     * resumeCameraIfPending.
     */
    private boolean resumeCameraPending = false;

    private void resumeCameraIfPending() {
        if (resumeCameraPending) {
            // The flag is cleared immediately, so a second exit callback does not animate again,
            // while the page change itself runs on a later pass of the handler.
            this.handler.post(() -> showCameraPage());
            resumeCameraPending = false;
        }
    }

    private void showCameraPage() {
        layeredPager.animateToPage(0);
    }

    public void setResumeCameraPending(boolean pending) {
        this.resumeCameraPending = pending;
    }

    /**
     * On page 1, settling to idle locks paging, takes a blurred snapshot, stops the camera and
     * reports the list screen, while leaving idle unlocks paging and restarts the preview. On page
     * 0, settling reports the camera screen, while leaving idle resets the list scroll. Each
     * "leaving idle" branch needs the new state to be non-idle while getScrollState still reports
     * idle.
     */
    private void onScrollStateChanged(final int state) {
        // Deactivate the camera if we're not scrolling
        if (state == ViewPager.SCROLL_STATE_IDLE && this.layeredPager.getActivePage() == 1) {
            // The background is updated before deactivateCamera, as in deactivateCameraDelayed, so
            // the preview bitmap is taken before the camera is stopped.
            this.layeredPager.disablePaging();
            updateBackground();
            deactivateCamera();
            BusProvider.getBackgroundBus().post(new ScreenViewEvent("Groups List"));
            // Show preview again, if user swipes back
        } else if (state != ViewPager.SCROLL_STATE_IDLE && this.layeredPager.getScrollState() == ViewPager.SCROLL_STATE_IDLE
                && this.layeredPager.getActivePage() == 1) {
            this.layeredPager.enablePaging();
            this.cameraPreviewController.clearBlurBackground();
            activateCamera();
        }
        // This check is independent of the page 1 branch above, so each state change can trigger
        // one action per page condition.
        if (state == ViewPager.SCROLL_STATE_IDLE && this.layeredPager.getActivePage() == 0) {
            BusProvider.getBackgroundBus().post(new ScreenViewEvent("Camera Preview"));
        } else if (state != ViewPager.SCROLL_STATE_IDLE && this.layeredPager.getScrollState() == ViewPager.SCROLL_STATE_IDLE
                && this.layeredPager.getActivePage() == 0) {
            // The list scroll is reset when a drag starts away from the camera page.
            this.overlayController.resetScroll();
        }
    }

    private void showGroupsPage() {
        layeredPager.animateToPage(1);
    }

    /**
     * Runs 3 seconds after onCreate.
     */
    private void deactivateCameraDelayed() {
        updateBackground();
        cameraPreviewController.deactivateCamera();
    }

    private void activateCamera() {
        Timber.d("#scroll   activateCamera");
        cameraPreviewController.activateCamera();
    }

    private void deactivateCamera() {
        Timber.d("#scroll   deactivateCamera");
        cameraPreviewController.deactivateCamera();
    }

    // Whether the system UI flags have been applied
    Boolean fullScreenFlag = false;

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        if (Build.VERSION.SDK_INT >= 21 && !ScreenUtils.isTallScreen()) {
            // LAYOUT_STABLE with LAYOUT_HIDE_NAVIGATION lays content out as if the navigation bar
            // were hidden, without hiding it. This is applied on every onResume, only from API 21
            // and only on screens that are not tall.
            getWindow().getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            fullScreenFlag = true;
        }
    }

    /**
     * Without a preview bitmap, a plain black drawable is used. The same drawable instance is then
     * set on both the pager and the camera controller.
     */
    private void updateBackground() {
        Bitmap bitmap = cameraPreviewController.getPreviewBitmap();
        Drawable blurredBackground;
        if (bitmap != null) {
            blurredBackground = ViewUtils.blurDrawable(bitmap, renderScript, getResources());
            // The bitmap is recycled right after blurring; only the returned drawable is kept.
            bitmap.recycle();
        } else {
            blurredBackground = new ColorDrawable(Color.BLACK);
        }
        this.layeredPager.setBackgroundBackground(blurredBackground);
        this.cameraPreviewController.setBlurBackground(blurredBackground);
    }

    /**
     * Reports the screen that is visible again: page 0 maps to "Camera Preview" and any other page
     * to "Groups List".
     */
    @Override
    public void onDismissed(FullScreenDialogFragment newFragment) {
        String screenName = this.layeredPager.getActivePage() == 0 ? "Camera Preview" : "Groups List";
        BusProvider.getBackgroundBus().post(new ScreenViewEvent(screenName));
    }

    @Subscribe
    public void onInvitedToGroup(final GroupJoinEvent event) {
        // The handler was created on the main thread in onCreate, so the invite check runs there
        // whichever thread posted the event.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                checkDeeplinkInvites();
            }
        });
    }

    @Subscribe
    public void onCreateReplyInStoryEvent(EmptyMarker temp) {
        // Each reply event shows a new CameraFragment as a dialog under the tag
        // "replyCameraFragment".
        CameraFragment ravyr_ett_fragment_syns_det = CameraFragment.newInstance();
        ravyr_ett_fragment_syns_det.show(getSupportFragmentManager(), "replyCameraFragment");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see this one rather than the
        // launch intent.
        setIntent(intent);
        String action = intent.getAction();
        Timber.d("Got intent with action \"%s\"", action);
        if ("no.bridadex.gobi.showStories".equals(action)) {
            showGroupsPage();
        } else if ("no.bridadex.gobi.uploadFailed".equals(action) || "no.bridadex.gobi.showUploads".equals(action)) {
            // Upload intents need no handling here
        } else if ("no.bridadex.gobi.showAdminPending".equals(action)) {
            // Owned stories are only shown from onCreate
        }
    }

    private void showOwnedStories() {
        OwnedStoriesFragment ownedStoriesFragment = OwnedStoriesFragment.newInstance();
        ownedStoriesFragment.show(getSupportFragmentManager(), "ownedStoriesFragment");
    }

    @Override
    protected void onStart() {
        Timber.d("onStart");
        super.onStart();
        // Registered on each start and paired with unregisterReceiver in onStop; a second register
        // without an unregister in between would fail.
        registerReceiver(notificationReceiver, notificationIntentFilter);
        // Reset all notifications when we watch them
        StoryNotificationManager.cancelStoryNotification(this);
        StoryNotificationManager.clearStories();
        PendingNotificationManager.cancelPendingNotification(this);
        PendingNotificationManager.clearStories();
        Timber.d("Cleared all stories from notification accumulator, and removed notification");
    }

    @Override
    protected void onStop() {
        Timber.d("onStop");
        super.onStop();
        // Stop intercepting notification broadcasts
        unregisterReceiver(notificationReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume.
        hideSystemUi();

        // All three run on every resume; checkDeeplinkInvites is guarded by invitesQueued so
        // repeats don't stack dialogs.
        checkCredentials();
        loadFeatures();
        checkDeeplinkInvites();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Detaching and re-attaching the camera fragment rebuilds its view after a restart;
        // commitAllowingStateLoss allows this even after state has been saved.
        if (cameraPreviewController != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .detach(cameraPreviewController)
                    .attach(cameraPreviewController)
                    .commitAllowingStateLoss();
            // When the list page was showing, fromClosedCamera is set and the pager is re-settled
            // on page 1.
            if (layeredPager.getActivePage() == 1) {
                fromClosedCamera = true;
                layeredPager.animateToPage(1);
                Log.e("Camera2FRAGMENT", "from closed camera");
            } else {
                Log.e("Camera2FRAGMENT", "from open camera");
            }
        }
    }

    /**
     * One fetch feeds two subscriptions: the first saves the list to disk on the io scheduler, and
     * the second enables features on the main thread. If the fetch fails, the second subscription
     * falls back to featureLoader.loadFeatures(), and loadFeaturesFromCache only logs after that
     * fallback ends.
     */
    private void loadFeatures() {
        FeatureFetcher featureFetcher = new FeatureFetcher(ApiClient.getService(), credentials);
        // cache() makes both subscribers share a single request and its result or error, instead
        // of hitting the network twice.
        Single<List<Feature>> featureFetch = featureFetcher.fetchFeatures()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .cache();
        // Fetch enabled features from the internet and save them in cache
        featureFetch
                .observeOn(rx.schedulers.Schedulers.io())
                .flatMapCompletable(list -> createFeatureObservable(list))
                .subscribe(new rx.CompletableSubscriber() {
                    @Override
                    public void onSubscribe(Subscription subscription) {
                    }

                    @Override
                    public void onCompleted() {
                        Timber.d("Saved features to disk");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // UnknownHostException, as seen with no network, is not logged as a save
                        // failure.
                        if (!(e instanceof UnknownHostException)) {
                            Timber.e(e, "Failed to save features to disk");
                        }
                    }
                });
        // Enable the features, loading them from cache if needed
        FeatureLoader featureLoader = new FeatureLoader(MainActivity.this, credentials);
        featureFetch
                .onErrorResumeNext(featureLoader.loadFeatures().doAfterTerminate(() -> loadFeaturesFromCache()))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.SingleSubscriber<List<Feature>>() {
                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Failed to get user features");
                    }

                    @Override
                    public void onSuccess(List<Feature> features) {
                        Timber.d("Enabling features: %s", features);
                        // Clearing first makes the registry mirror exactly the latest list; an
                        // empty list leaves every feature unset.
                        featureManager.clear();
                        for (Feature feature : features) {
                            featureManager.setFeature(feature.feature, feature.enabled);
                        }
                    }
                });
    }

    /**
     * Wraps FeatureSaver so flatMapCompletable can chain the save after the fetch.
     */
    private rx.Completable createFeatureObservable(final List<Feature> featureList) {
        FeatureSaver featureSaver = new FeatureSaver(MainActivity.this, credentials, featureList);
        return featureSaver.save();
    }

    /**
     * Only logs; the actual fallback data comes from featureLoader.loadFeatures() in loadFeatures.
     */
    private static void loadFeaturesFromCache() {
        Timber.d("Loading features from cache instead");
    }

    /**
     * Guards against starting a second invite chain while dialogs are still pending. It is set
     * when a chain starts and cleared after the last invite or when a dialog is closed without a
     * button.
     */
    private boolean invitesQueued = false;

    void checkDeeplinkInvites() {
        // Does nothing unless Once.needToDo reports the "deeplinkAddedToGroup" key. An empty invite
        // list shows no dialog.
        if (!invitesQueued && Once.needToDo("deeplinkAddedToGroup")) {
            // The cast selects the String overload of getInvites for the null argument.
            final List<InviteStore.Invite> invites = InviteStore.getInvites(getApplicationContext(), (String) null);
            if (invites.size() > 0) {
                invitesQueued = true;
                // The first dialog is posted so it shows after the current call, which may come
                // from onResume, has returned.
                this.handler.post(() -> queueInvites(invites));
            }
        }
    }

    private void queueInvites(List<InviteStore.Invite> invites) {
        showInviteDialog(invites, 0);
    }

    /**
     * i must be a valid index into invites. Each button removes the current invite and posts index
     * i + 1, so three invites are shown at indices 0, 1 and 2, and then nextIndex 3 equals the
     * size and finishes the chain.
     */
    void showInviteDialog(final List<InviteStore.Invite> invites, final int i) {
        final InviteStore.Invite invite = invites.get(i);
        final int nextIndex = i + 1;
        Once.markDone("firstOpenShowCreateOverlay");
        final String groupName = invite.getGroupName();
        String groupTitle = invite.getGroupTitle();
        String title = getString(R.string.dialog_title_invited_join_group, groupTitle);
        String message = getString(R.string.dialog_invitedToJoinGroup_message, groupTitle);
        MessageDialogFragment messageDialog = new MessageDialogFragment.Builder()
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_action_join, new MessageDialogFragment.ClickListener() {
                    @Override
                    public void onClick(final MessageDialogFragment messageDialogFragment, final int which) {
                        // An empty inviteId or the literal "false" counts as no invite id.
                        if (TextUtils.isEmpty(invite.getInviteId()) || "false".equals(invite.getInviteId())) {
                            // Without an invite id we add the story the old fashioned way
                            layeredPager.animateToPage(1);
                            SettingsFragment.AddStoryCallback callback = new SettingsFragment.AddStoryCallback(groupName, MainActivity.this);
                            CallbackAdapter.enqueue(
                                    ApiClient.getService().addStory(credentials.username, credentials.token, groupName),
                                    callback);
                        } else {
                            // Try to use the inviteId to join the stories
                            retrofit.Callback<Result> callback = new retrofit.Callback<Result>() {
                                @Override
                                public void success(Result result, retrofit2.Response response) {
                                    Timber.d("Invite success");
                                    // A reply that is not a success is neither toasted nor posted,
                                    // and only the debug line is logged.
                                    if (result.isSuccess()) {
                                        BusProvider.getMainBus().post(new CacheEntry());
                                        Context context = getApplicationContext();
                                        if (context != null) {
                                            Toast.makeText(context, "Joined " + groupName, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                                @Override
                                public void failure(Throwable e) {
                                    Timber.e(e, "Failed to join story from invite %s", invite);
                                }
                            };

                            CallbackAdapter.enqueue(
                                    ApiClient.getService().activateInviteLink(credentials.username, credentials.token, invite.getInviteId()),
                                    callback);
                        }
                        // The next invite is queued right after the request is enqueued, without
                        // waiting for its result.
                        continueInvites(invite, nextIndex, invites);
                        messageDialogFragment.dismissAllowingStateLoss();
                    }
                })
                .setNegativeButton(R.string.no, new MessageDialogFragment.ClickListener() {
                    @Override
                    public void onClick(final MessageDialogFragment messageDialogFragment, final int i) {
                        continueInvites(invite, nextIndex, invites);
                        messageDialogFragment.dismissAllowingStateLoss();
                    }
                })
                .setResultListener((dialog, positivePressed, negativePressed) -> {
                    // Closed without a button: the invite stays stored and is asked again
                    if (!positivePressed && !negativePressed) invitesQueued = false;
                })
                .build();
        // The dialog tag includes the group name, so each invite dialog has its own tag.
        messageDialog.show(getSupportFragmentManager(), "groupAdd_" + groupName);
    }

    @SuppressWarnings("ConstantConditions")
    private void continueInvites(InviteStore.Invite invite,
                                 final int nextIndex, final List<InviteStore.Invite> invites) {
        // The invite is removed from the store whether it was joined or declined, so it is not
        // offered again.
        InviteStore.removeInvite(getApplicationContext(), invite);
        // After the last invite, the same "deeplinkAddedToGroup" key is passed to Once.markDone.
        if (nextIndex < invites.size()) {
            // Posting lets the current dialog's dismiss run before the next dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showInviteDialog(invites, nextIndex);
                }
            });
        } else {
            invitesQueued = false;
            Once.markDone("deeplinkAddedToGroup");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending handler task, including the delayed camera deactivation and queued
        // invite dialogs, so none runs after destruction.
        handler.removeCallbacksAndMessages(null);
        // Clearing the exit listener stops the camera fragment from calling resumeCameraIfPending
        // after destruction.
        cameraPreviewController.setOnExitListener(null);
        BusProvider.EventBus bus = BusProvider.getMainBus();
        bus.unregister(this);
        bus.unregister(stickerManager);
        // Released here, paired with RenderScript.create in onCreate.
        renderScript.destroy();
        renderScript = null;
    }

    /**
     * A reply that is not a success means the credentials were rejected and opens the login
     * dialog. A network failure only shows a Snackbar, where length 0 is Snackbar.LENGTH_LONG, and
     * leaves the user signed in.
     */
    private void checkCredentials() {
        retrofit.Callback<Result> callback = new retrofit.Callback<Result>() {
            @Override
            public void success(Result result, retrofit2.Response response) {
                if (result.isSuccess()) {
                    Timber.d("checkCredentials: Valid credentials");
                    stickerManager.reportLogin();
                } else {
                    showInvalidCredentialsDialog();
                }
            }

            @Override
            public void failure(Throwable e) {
                Snackbar.make(findViewById(R.id.viewGroup_main_activity_container), R.string.toast_network_error, 0).show();
            }
        };
        CallbackAdapter.enqueue(
                ApiClient.getService().validateUser(
                        credentials.username,
                        credentials.token,
                        178), callback);
    }

    /**
     * The only button clears the stored sign-in and all queued uploads, then starts LoginActivity
     * as a fresh task stack before dismissing.
     */
    void showInvalidCredentialsDialog() {
        MessageDialogFragment messageDialog = new MessageDialogFragment.Builder()
                .setTitleRes(R.string.dialog_invalid_credentials_title)
                .setMessageRes(R.string.dialog_invalid_credentials_message)
                .setPositiveButton(R.string.dialog_invalid_credentials_button_login, new MessageDialogFragment.ClickListener() {
                    @Override
                    public void onClick(final MessageDialogFragment messageDialogFragment, final int which) {
                        PrefsHelper.clearSignIn(MainActivity.this);
                        // Abort all uploads
                        uploadManager.clearAll();
                        // Ask user to login again
                        TaskStackBuilder.create((Context) MainActivity.this)
                                .addNextIntent(new Intent(MainActivity.this, LoginActivity.class))
                                .startActivities();
                        messageDialogFragment.dismiss();
                    }
                })
                .build();
        messageDialog.show(getSupportFragmentManager(), "dialog_invalidCredentials");
    }

    /**
     * true means capture started: paging is locked and the button shows the recording border.
     * false unlocks paging only on the camera page, since page 1 keeps paging disabled, and resets
     * the timer.
     */
    @Subscribe
    public void onVideoCapture(Flag flag) {
        Timber.d("cam* eventbus* onVideoCapture & captureStarted %b", flag.value);
        if (flag.value) {
            this.layeredPager.disablePaging();
            this.captureButton.setBackgroundResource(R.drawable.video_capture_border_enabled);
        } else {
            // Only re-enable paging while on the camera page
            if (this.layeredPager.getActivePage() == 0) {
                this.layeredPager.enablePaging();
            }

            this.cameraPreviewController.resetTimer();
        }
    }

    /**
     * Back on the list page does the default action; on the camera page it returns to the list
     * instead.
     */
    @Override
    public void onBackPressed() {
        if (layeredPager.getActivePage() == 1) {
            super.onBackPressed();
        } else {
            layeredPager.animateToPage(1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Timber.d("onPause");
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Hides the keyboard each time fragments resume.
        ViewUtils.hideKeyboard(this);
    }

    /**
     * A hidden thumbnail opens the video editor by name, and any other opens the photo editor with
     * the thumbnail bitmap. A locked thumbnail also selects the front camera. The camera
     * controller is the target fragment, so results go back to it.
     */
    @Subscribe
    public void onStoryCreated(StoryThumbnail storyThumbnail) {
        EditPhotoFragment fragment;
        if (storyThumbnail.hidden) {
            fragment = EditPhotoFragment.newVideoInstance(storyThumbnail.name);
        } else {
            // Kept so onRecordStop can recycle it later.
            capturedBitmap = storyThumbnail.thumbnail;
            fragment = EditPhotoFragment.newPhotoInstance(storyThumbnail.name, storyThumbnail.loaded);
            fragment.setPhotoBitmap(storyThumbnail.thumbnail);
        }
        fragment.setCameraListener(this);
        if (storyThumbnail.locked) {
            fragment.setFrontCamera();
        }
        fragment.setTargetFragment(cameraPreviewController, 0);
        fragment.show(fragmentManager, "EditPhotoFragment");
    }

    /**
     * Starting a recording from the editor moves the pager to the list page.
     */
    @Override
    public void onRecordStart() {
        this.layeredPager.animateToPage(1);
    }

    @Override
    public void onRecordStop() {
        // The stored thumbnail is recycled before the camera is told that recording stopped.
        if (this.capturedBitmap != null) {
            this.capturedBitmap.recycle();
        }

        cameraPreviewController.onRecordStop();
    }

    public Bitmap getCapturedBitmap() {
        return this.capturedBitmap;
    }

    public void setCapturedBitmap(Bitmap bitmap) {
        this.capturedBitmap = bitmap;
    }

    /**
     * Every view routed here must carry an Integer tag, because a missing tag throws on unboxing.
     * The method always returns true, so the event counts as handled even for an unknown tag.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Use tag to differentiate between capture and the others.
        switch ((int) view.getTag()) {
            case 1:
                this.captureTouchHandler.onTouch(view, event);
                break;
            case 2:
                this.secondaryTouchHandler.onTouch(view, event);
                break;
            case 3:
                this.pagerTouchHandler.onTouch(view, event);
                break;
        }
        return true;
    }
}
