/*
 * Plays one story group by fetching the group's images and handing them to a StoryViewer that
 * drives a StoryMediaPresenter. Each shown image is mirrored into stickers, tap hints and a
 * progress counter. onViewCreated builds the views and playback objects, then chooses either a
 * rewind request or a one-shot image feed, and StoryViewer calls back through onImageShown,
 * onProgressChanged and onStoryEnded. pendingImageUrl is written only by flushPendingImage, which
 * copies the current image's URL before it is replaced or the story ends. sendImageInfo reports
 * that URL and the collected interactions to the server. In-flight requests are released in
 * onDestroyView, and the finish listener is cleared in onDetach.
 */
package no.bridadex.gobi.gui.story3;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.Base64Utils;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.Image;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.api.model.RewindStoryResult;
import no.bridadex.gobi.api.model.StoryImageResult;
import no.bridadex.gobi.api.model.viewed.ViewedData;
import no.bridadex.gobi.api.model.viewed.ViewedDataInteraction;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.bus.event.StoryViewedEvent;
import no.bridadex.gobi.R;
import no.bridadex.gobi.dagger.GobiCoreInitializer;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.gui.insets.InsetsDispatcher;
import no.bridadex.gobi.gui.sticker.StickerManager;
import no.bridadex.gobi.gui.sticker.StickerPresenter;
import no.bridadex.gobi.gui.sticker.ViewStickerRenderer;
import no.bridadex.gobi.manager.feature.FeatureRegistry;
import no.bridadex.gobi.manager.story.StoryViewer;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.ViewUtils;
import no.bridadex.gobi.util.callback.LoggingCallback;
import no.bridadex.gobi.view.CustomFontTextView;
import no.bridadex.gobi.view.TimerView;
import no.bridadex.gobi.view.VideoView;

import okhttp3.OkHttpClient;

import retrofit.Callback;

import retrofit2.Response;

import jonathanfinerty.once.Once;
import timber.log.Timber;

public class StoryImageFragment extends android.support.v4.app.Fragment implements FullScreenDialogFragment.OnDismissListener, StoryViewer.StoryListener {

    public StoryImageFragment() {}

    String groupName, groupDisplayName;
    FeatureRegistry featureManager;
    OkHttpClient okHttpClient;

    private String storyNickName;
    private boolean useRewind = false;
    private boolean playbackPaused = false;
    /**
     * numImages comes from the arguments and is sent, clamped to at least zero, with
     * StoryViewedEvent.
     */
    int storyType, numImages = 0;

    /**
     * Zero-based index of the image on screen, updated by onProgressChanged and reported by
     * sendImageInfo.
     */
    int currentIndex;

    private String userId;
    private String authToken;

    /**
     * Image currently on screen; it is null until StoryViewer shows the first one, and
     * flushPendingImage does nothing while it is null.
     */
    protected Image currentImage;
    /**
     * URL of the last flushed image; sendImageInfo marks it viewed only when it is non-null.
     */
    protected String pendingImageUrl;
    protected StickerPresenter stickerManager;
    protected StoryViewer playbackManager;

    private OnStoryFinishedListener finishListener;
    private ImageView imageView;
    private VideoView videoView;
    private TimerView timerView;
    private TextView tapToSkipText, imageCountText;
    private FrameLayout interactiveStickerContainer;
    private View tapHintView, tapHereView, tapHereCenterView;
    private CustomFontTextView tapToSkipView, subText, customStoryName;
    private Animation growAnimation;

    protected Context appContext;

    /**
     * Only one of this and rewindCall is set per view, depending on useRewind; onDestroyView
     * releases whichever exists.
     */
    private rx.Subscription imageFeedSubscription;

    private retrofit2.Call<RewindStoryResult> rewindCall;

    /**
     * The listener is stored in a field rather than the arguments bundle, so only the bundled
     * values survive fragment recreation.
     */
    public static StoryImageFragment newInstance(String groupName, String groupDisplayName, boolean useRewind, OnStoryFinishedListener listener, int type, int numImages, String storyNickName) {
        StoryImageFragment frag = new StoryImageFragment();
        Bundle args = new Bundle();
        args.putString("groupName", groupName);
        args.putString("groupDisplayName", groupDisplayName);
        args.putBoolean("useRewind", useRewind);
        args.putInt("storyType", type);
        args.putInt("numImages", numImages);
        args.putString("storyNickName", storyNickName);
        frag.setArguments(args);
        frag.setFinishListener(listener);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach so injected fields are populated before any later
        // lifecycle step reads them.
        GobiCoreInitializer.component.inject(this);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupName = args.getString("groupName");
            groupDisplayName = args.getString("groupDisplayName");
            // Missing keys fall back to false and 0; without any arguments the fields keep their
            // initial values and the group strings stay null.
            useRewind = args.getBoolean("useRewind", false);
            storyType = args.getInt("storyType", 0);
            numImages = args.getInt("numImages", 0);
            storyNickName = args.getString("storyNickName");
        }
        // Credentials are read once here and reused for every request and for
        // StoryViewer.setStoryInfo.
        userId = PrefsHelper.getUsername(getContext());
        authToken = PrefsHelper.getToken(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gobicore_fragment_view_image, container, false);
        appContext = getContext().getApplicationContext();

        ViewGroup svg = (ViewGroup) view;
        // setOnApplyWindowInsetsListener exists only from Lollipop on, so older devices skip inset
        // dispatch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            svg.setOnApplyWindowInsetsListener(new InsetsDispatcher(svg));
        }

        return view;
    }

    protected void bindViews(View v) {
        videoView = (VideoView)v.findViewById(R.id.videoView_view_story);
        imageView = (ImageView) v.findViewById(R.id.imageView_view_story);
        timerView = (TimerView) v.findViewById(R.id.timeCountdown_view_story);
        
        tapToSkipText = (TextView) v.findViewById(R.id.textView_view_story_tapToSkip);
        imageCountText = (TextView) v.findViewById(R.id.textView_view_story_num_images_left);

        subText = (CustomFontTextView) v.findViewById(R.id.textview_fragment_view_image_subtitle);
        customStoryName = (CustomFontTextView) v.findViewById(R.id.textview_fragment_view_image_story_name);
        tapHintView = v.findViewById(R.id.view_view_story);

        View clickView = v.findViewById(R.id.click_view_story);
        clickView.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private boolean moved = false;
            // The movement threshold is four times the system touch slop, kept squared to avoid a
            // square root. With a slop of 8 px, a finger must travel over 32 px, which is a
            // squared distance above 1024.
            final float touchSlopSquared = (float) Math.pow(4.0*ViewConfiguration.get(getContext()).getScaledTouchSlop(), 2);

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        moved = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Once moved is true it stays true until the next ACTION_DOWN resets it.
                        if (!moved) {
                            // Check if finger moved far enough from initial point.
                            double movingDistanceSquared = Math.pow(event.getX() - downX, 2)
                                    + Math.pow(event.getY() - downY, 2);
                            if (movingDistanceSquared > touchSlopSquared) {
                                moved = true;
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // A drag only hides the tap hint. A tap right of the left fifth goes
                        // forward, otherwise backward; with a width of 1000 px, x = 250 goes
                        // forward and x = 150 goes back.
                        if (moved) {
                            hideTapHint();
                        } else if (event.getX() > v.getWidth() / 5f) {
                            playbackManager.onTapForward();
                        } else {
                            playbackManager.onTapBackward();
                        }
                }
                // Returning true consumes ACTION_DOWN, so this view keeps receiving the MOVE and
                // UP events of the gesture.
                return true;
            }

        });

        // Set up the playback maangaer.
        storyMediaPresenter = new StoryMediaPresenter(imageView, videoView, timerView);
        // The presenter renders media while StoryViewer drives timing; registering this fragment
        // as listener routes progress and end events back here.
        playbackManager = new StoryViewer(storyMediaPresenter, timerView, getActivity(), okHttpClient);
        playbackManager.setStoryInfo(userId, authToken, groupName);
        playbackManager.setListener(this);

        // Stickers are drawn by a view renderer into the interactive container, separate from the
        // media views.
        stickerManager = new StickerManager(groupName);
        interactiveStickerContainer = (FrameLayout) v.findViewById(R.id.frameLayout_fragmentViewImage_interactiveStickerContainer);
        ViewStickerRenderer rend = new ViewStickerRenderer(getContext(), LayoutInflater.from(getContext()), interactiveStickerContainer);
        stickerManager.setRenderer(rend);
    }

    /*
     * Set visible TextView storyName
     */
    protected void setStoryName(String name) {
        // A nickname from the arguments always wins over the name passed in.
        if (storyNickName != null) {
            customStoryName.setText(storyNickName);
        } else {
            customStoryName.setText(name);
        }

    }

    /*
     * Set visible TextView subtext
     */
    protected void setSubtitle(String value) {

        // When the display name matches the trending label, ignoring case, the subtitle is a
        // localized string and value is ignored.
        if ("Gobi trending".equalsIgnoreCase(groupDisplayName)) {
            subText.setText(getResources().getString(R.string.gobicore_join_story_list_item_gobi_trending));
        } else {
            subText.setText(value);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // bindViews must run first because it creates playbackManager and stickerManager, which
        // both request callbacks below use.
        bindViews(view);

        tapHereView = view.findViewById(R.id.view_tap_here);
        tapHereCenterView = view.findViewById(R.id.view_tap_here_center);
        tapToSkipView = (CustomFontTextView) view.findViewById(R.id.customFontText_tap_to_skip);

        growAnimation = AnimationUtils.loadAnimation(appContext, R.anim.gobicore_anim_grow);
        growAnimation.setInterpolator(new OvershootInterpolator(1.6f));

        // Set the story name to the provided story name.
        setStoryName(groupDisplayName);

        // useRewind selects the rewind endpoint through a Retrofit call; otherwise the image feed
        // is read once through RxJava.
        if (useRewind) {
            final retrofit2.Call<RewindStoryResult> call = ApiClient.getService().rewindStory(userId, authToken, groupName);
            // Kept so onDestroyView can cancel it; failure returns quietly when the call was
            // cancelled.
            rewindCall = call;
            Callback<RewindStoryResult> callback = new Callback<RewindStoryResult>() {
                @Override
                public void success(RewindStoryResult result, Response response) {
                    onRewindResult(result, response);
                }

                public void onRewindResult(RewindStoryResult result, Response response) {
                    if ("success".equals(result.getStatus())) {
                        List<Image> images = result.getImages();
                        Timber.d("Rewound images %s", images);
                        // Null images leave playback unstarted. An empty list ends the story at
                        // once through the finish listener, without flushing any image.
                        if (images != null) {
                            if (images.size() == 0) {
                                if (finishListener != null) finishListener.onStoryFinished();
                                return;
                            }
                            // Rewind always starts at the first image, and stickers are loaded
                            // with the rewind flag set.
                            playbackManager.start(images, 0);
                            stickerManager.loadImages(images,true);
                        }
                    } else {
                        // Only the message "no new images", ignoring case, shows the toast; every
                        // non-success status ends the story.
                        if ("no new images".equalsIgnoreCase(result.getMessage())) {
                            Toast.makeText(appContext, "No content posted last 4 days", Toast.LENGTH_LONG).show();
                        }
                        finishStory();
                    }
                }

                @Override
                public void failure(Throwable error) {
                    // A cancelled call comes from onDestroyView, so no toast is shown for it.
                    if (call.isCanceled()) return;
                    Toast.makeText(appContext, "Failed to connect", Toast.LENGTH_SHORT).show();
                }
            };
            CallbackAdapter.enqueue(call, callback);
        } else {
            // first().toSingle() takes one emission. The request runs on the io scheduler and the
            // subscriber runs on the main thread, where it touches views.
            imageFeedSubscription = ApiClient.getService()
                    .getImagesForStory(userId, authToken, groupName)
                            .first()
                            .toSingle()
                            .subscribeOn(rx.schedulers.Schedulers.io())
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new rx.SingleSubscriber<StoryImageResult>() {
                        @Override
                        public void onSuccess(StoryImageResult result) {
                            if ("success".equals(result.getStatus())) {
                                List<Image> images = result.getData().getImages();
                                int startIndex = 0;
                                int userpos = result.getData().getUserpos();

                                //check for nex start position
                                startIndex = findStartIndex(images,userpos);

                                playbackManager.start(images, startIndex);
                                stickerManager.loadImages(images, false);
                            } else {
                                // A non-success status ends the story through finishStory.
                                finishStory();
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            // Errors only log and toast; playback stays unstarted and the story is
                            // not finished.
                            Timber.e(error, "Failed to download images");
                            Toast.makeText(appContext, "Failed to connect", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Returns the first index whose position exceeds userpos, else the last index, or 0 for an
     * empty list. With positions 3, 5 and 9, userpos 5 gives 2 and userpos 1 gives 0. userpos 9
     * also gives 2, because no image is newer and the last index is used.
     */
    protected int findStartIndex(List<Image> images, int userpos) {
        int size = images.size();
        for (int x = 0; x < size; x++) {
            if (images.get(x).getPosition() > userpos) {
                return x;
            }
        }

        return Math.max(0, size - 1);
    }

    @Override
    public void onDismissed(FullScreenDialogFragment dialogFragment) {
        // The dialog was dismissed - resume playback.
        playbackManager.resume();
    }

    private void hideTapHint() {
        // Alpha is reset to 1 so the fade restarts from fully visible, then drops to 0 over 200 ms
        // after a 700 ms delay.
        tapToSkipText.setAlpha(1);
        tapToSkipText.animate()
                .setStartDelay(700)
                .setDuration(200)
                .setInterpolator(new AccelerateInterpolator())
                .alpha(0f)
                .start();
    }

    protected void showTapHints() {
        // Requires currentImage to be set, since its posting time feeds the subtitle.
        Image img = currentImage;
        setSubtitle(ViewUtils.timeAgo(img.getTimePosted()));
        setSubtitle(ViewUtils.timeAgo(img.getTimePosted()));
        // Once records the key persistently, so the tap overlays and their animations appear only
        // the first time; every later call clears and hides them.
        if (Once.needToDo("firstOpenWatchStory")) {
            tapHereCenterView.setVisibility(View.VISIBLE);
            tapHereView.setVisibility(View.VISIBLE);

            Animation anim_center = AnimationUtils.loadAnimation(appContext, R.anim.gobicore_tap_here_center);
            Animation anim = AnimationUtils.loadAnimation(appContext, R.anim.gobicore_tap_here);
            anim.setRepeatMode(Animation.RESTART);


            tapHereView.startAnimation(anim);

            tapHereCenterView.startAnimation(anim_center);

            tapToSkipView.setVisibility(View.VISIBLE);

            Once.markDone("firstOpenWatchStory");
        } else {
            tapHereView.clearAnimation();
            tapHereCenterView.clearAnimation();

            tapHereCenterView.setVisibility(View.GONE);
            tapHereView.setVisibility(View.GONE);
            tapToSkipView.setVisibility(View.GONE);
        }
    }

    /**
     * Force send image
     */
    public void sendImageInfo() {
        Timber.d("sendImageinfo, return");
        // Order matters: the current image is flushed into pendingImageUrl and the interactions
        // are taken from playbackManager before stop().
        flushPendingImage();
        sendViewedData(playbackManager.getInteractions());
        playbackManager.stop();


        if (pendingImageUrl != null) {
            Callback<Result> callback = new LoggingCallback<Result>() {
                // The URL is captured when the callback is built, so the log names the image
                // reported even if currentImage changes before the response.
                String image = currentImage.getImage();

                @Override
                public void success(Result result, Response response) {
                    onResult(result, response);
                }

                public void onResult(Result result, Response response) {
                    Timber.d("Viewed image %s. Status: %s", image, result.getStatus());
                    // send to main branch count story viewed
                    int viewedItems = Math.max(numImages, 0);
                    BusProvider.getMainBus().post(new StoryViewedEvent(groupName, viewedItems, currentIndex));

                }
            };
            // pendingImageUrl is non-null only after some image was flushed, so currentImage was
            // already set when the callback captured it.
            CallbackAdapter.enqueue(ApiClient.getService().setViewed(userId, authToken, groupName, pendingImageUrl), callback);
        }
    }

    /**
     * Created in bindViews and handed to StoryViewer, which calls it to show images, overlays and
     * video.
     */
    private StoryMediaPresenter storyMediaPresenter;

    private void sendViewedData(List<ViewedDataInteraction> interactions) {
        ViewedData data = new ViewedData(groupName, interactions);
        // The user id is sent Base64-encoded with a prefix; the outcome is only logged and never
        // retried.
        ApiClient.getService().sendViewedData(Base64Utils.encodeWithPrefix(userId), authToken, data)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Result>() {
                    @Override
                    public void onNext(Result result) {
                        if ("success".equalsIgnoreCase(result.getStatus())) {
                            Timber.d("Succeeded to send to Viewed data");
                        } else {
                            Timber.d("Failed to send viewed data %s", result.getStatus());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Failed to send viewed data");
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    /**
     * Zero-pads the index to two digits.
     */
    public static String formatIndex(int index) {
        // Pads with zeros to at least two digits, so 3 gives 03, 12 stays 12 and 123 stays 123;
        // digits follow the default locale.
        return String.format(Locale.getDefault(),"%02d", index);
    }

    @Override
    public void onProgressChanged(int index) {
        // The shown count is one-based and the stored index zero-based, so index 0 displays 01.
        imageCountText.setText(formatIndex(index + 1));
        currentIndex = index;
    }

    @Override
    public void onImageShown(Image image) {
        Timber.d("sendImageinfo, nextImage");
        // This is called when the next image gets displayed.
        flushPendingImage();
        currentImage = image;

        // Images whose URL contains "zip" hide the tap hint view; this runs even when the fragment
        // is detached.
        if ( currentImage.getImage().contains("zip")) {
            tapHintView.setVisibility(View.GONE);
        } else {
            tapHintView.setVisibility(View.VISIBLE);
        }

        if (isDetached()) return;

        // An IllegalStateException thrown by the hint or sticker work is swallowed, so a late
        // callback does not stop playback.
        try {

            showTapHints();
            stickerManager.attachStickers(image);

        } catch (IllegalStateException e) {
            // Do nothing
        }
    }

    protected void flushPendingImage() {
        // Nothing to flush before the first image is shown.
        if (currentImage == null) { return; }

        // Stickers of the outgoing image are removed before its URL is recorded.
        stickerManager.clear();
        pendingImageUrl = currentImage.getImage();
    }

    @Override
    public void onStoryEnded() {
        finishStory();
    }

    protected void finishStory() {
        Timber.d("sendImageinfo, complete");
        flushPendingImage();
        // Null after onDetach, so a story that ends later notifies nobody.
        if (finishListener != null) finishListener.onStoryFinished();
    }


    @Override
    public void onPause() {
        super.onPause();
        // playbackManager exists only after onViewCreated, hence the null checks in both lifecycle
        // hooks.
        if (playbackManager != null) playbackManager.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playbackManager != null) playbackManager.resume();
    }

    @Override
    public void onDestroyView() {
        // Releasing the pending request keeps its callbacks from touching views of a destroyed
        // hierarchy.
        if (imageFeedSubscription != null) imageFeedSubscription.unsubscribe();
        if (rewindCall != null) rewindCall.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        finishListener = null;
    }

    /**
     * Sets the finish listener; newInstance uses it for exactly that.
     */
    public void setFinishListener(OnStoryFinishedListener listener) {
        finishListener = listener;
    }

    public void pausePlayback() {
        // The flag makes repeated pause or resume calls no-ops. These methods act on the video and
        // timer directly, not through playbackManager, and are independent of onPause and
        // onResume.
        if (playbackPaused == false) {
            playbackPaused = true;

            videoView.pauseVideo();

            timerView.pauseCountDown();

        }

    }

    public void resumePlayback() {
        if (playbackPaused == true) {
            playbackPaused = false;

            videoView.resumeVideo();

            timerView.resumeCountDown();
        }
    }

    /**
     * Called when the story ends, fails with a non-success status or rewind returns no images.
     */
    public interface OnStoryFinishedListener {
        void onStoryFinished();
    }

}
