/*
 * Shows a story as a full-screen dialog that hosts a StoryImageFragment inside a swipeable layout.
 * newInstance packs the story settings into arguments; onViewCreated reads them back, slides the
 * content in and attaches the child fragment, reusing a restored one when present. Swiping the
 * content away dismisses the dialog, scrolling pauses playback until the layout is idle, and when
 * the child reports the story finished the content slides out and the layout is flagged to dismiss
 * on idle. On dismiss the child is asked to send its image info.
 */
package no.bridadex.gobi.gui.story3;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import timber.log.Timber;

import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.gui.insets.InsetsDispatcher;
import no.bridadex.gobi.R;
import no.bridadex.gobi.view.SwipeableClippedFrameLayout;

public class ViewStoryFragment extends FullScreenDialogFragment implements StoryImageFragment.OnStoryFinishedListener {



    /**
     * Argument keys; newInstance and onViewCreated must use the same ones.
     */
    private static final String EXTRA_STORY_NAME = "no.bridadex.gobi.ViewStoryFragment.EXTRA_STORY_NAME";
    private static final String EXTRA_STORY_DISPLAY_NAME = "no.bridadex.gobi.ViewStoryFragment.EXTRA_STORY_DISPLAY_NAME";

    private static final String EXTRA_NUM_IMAGES = "no.bridadex.gobi.ViewStoryFragment.EXTRA_NUM_IMAGES";

    private static final String EXTRA_USE_REWIND = "no.bridadex.gobi.ViewStoryFragment.EXTRA_USE_REWIND";

    protected static final String STORY_TYPE = "no.bridadex.gobi.ViewStoryFragment.STORY_TYPE";

    protected static final String CONVERSATION_NAME = "no.gobiappp.gobi.ViewStoryFragment.CONVERSATION_NAME";

    private String storyName;
    private String storyDisplayName;

    private int numImages;

    /**
     * Set by attachViewImageFragment; stays null until onViewCreated has run, which the scroll
     * listener and onDismiss check for.
     */
    protected StoryImageFragment viewImageFragment;

    private int storyType;

    private String conversationName;

    private SwipeableClippedFrameLayout contentLayout;

    /**
     * Every value goes into the argument Bundle under the keys above and is read back, with
     * defaults, in onViewCreated(View, Bundle).
     */
    public static ViewStoryFragment newInstance(String storyName, String mStoryDisplayName, int numImages,
                                                boolean useRewind, int storyType, String conversationName) {

        Bundle args = new Bundle();
        args.putString(EXTRA_STORY_NAME, storyName);
        args.putString(EXTRA_STORY_DISPLAY_NAME, mStoryDisplayName);
        args.putInt(EXTRA_NUM_IMAGES, numImages);
        args.putBoolean(EXTRA_USE_REWIND, useRewind);
        args.putInt(STORY_TYPE, storyType);
        args.putString(CONVERSATION_NAME, conversationName);


        ViewStoryFragment fragment = new ViewStoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLayoutMode(LayoutMode.LAYOUT_FULLSCREEN_HIDE_STATUS_AND_TRANSPARENT_NAVIGATION);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.gobicore_activity_view_story, container);
        ViewGroup mainView = (ViewGroup) root;

        // Setup an insets listener on the main view to listen for insets changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainView.setOnApplyWindowInsetsListener(new InsetsDispatcher(mainView));
        }

        return root;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        Bundle arguments = getArguments();
        storyName = arguments.getString(EXTRA_STORY_NAME, "");
        storyDisplayName = arguments.getString(EXTRA_STORY_DISPLAY_NAME, "");
        // Missing values fall back to 0 images, story type -1, empty names and no rewind; the
        // conversation name has no default and stays null when absent.
        numImages = arguments.getInt(EXTRA_NUM_IMAGES);
        boolean useRewind = arguments.getBoolean(EXTRA_USE_REWIND, false);
        storyType = arguments.getInt(STORY_TYPE, -1);
        conversationName = arguments.getString(CONVERSATION_NAME);

        contentLayout = (SwipeableClippedFrameLayout) root.findViewById(R.id.fragment_view_story_content);
        contentLayout.setOnSwipedAwayListener(new SwipeableClippedFrameLayout.OnSwipedAwayListener() {
            @Override
            public void onSwipedAway() {
                ViewStoryFragment.this.dismissAllowingStateLoss();
            }
        });

        contentLayout.setOnScrollStateChangeListener(new SwipeableClippedFrameLayout.OnScrollStateChangeListener() {

            @Override
            public void onScrollStateChanged(int state) {
                if (viewImageFragment != null) {
                    // Any non-zero scroll state pauses playback; it resumes only when the state
                    // returns to 0.
                    if (state != 0) {
                        viewImageFragment.pausePlayback();
                    } else {
                        viewImageFragment.resumePlayback();
                    }
                }

            }
        });

        // Start with the content completely off-screen.
        contentLayout.setOverlayPosition(1.0f);
        // Animating from 1.0 to 0.0 slides the content in; onStoryFinished later animates back to
        // 1.0 to slide it out.
        contentLayout.animateOverlayTo(0.0f);


        Timber.d("Viewing images for story %s", storyName);
        // An empty story is only logged; the count still goes to the child fragment.
        if (numImages == 0) Timber.d(" no images. Closing");

        attachViewImageFragment(useRewind);

        trackEvent("Watch Story");
    }

    private void attachViewImageFragment(boolean useRewind) {
        if(viewImageFragment == null) {
            viewImageFragment = (StoryImageFragment) getChildFragmentManager().findFragmentById(R.id.fragment_view_story_content);
            // A child found in the container means the fragment manager restored it, so it is
            // reused and not added a second time.
            if (viewImageFragment != null) {
                // A restored fragment has lost its finish listener
                viewImageFragment.setFinishListener(this);
                return;
            }
            // useRewind is used only on this path, when a new child is built.
            viewImageFragment = StoryImageFragment.newInstance(storyName, storyDisplayName, useRewind, this, storyType, numImages, conversationName);
        }

        FragmentTransaction supportFragmentTransaction = getChildFragmentManager().beginTransaction();

        supportFragmentTransaction.add(R.id.fragment_view_story_content, viewImageFragment);
        // commit() schedules the add rather than running it at once, so the child's views appear
        // on a later pass.
        supportFragmentTransaction.commit();

    }

    /**
     * Post a screen view event to the background event bus.
     * @param eventName The event name.
     */
    protected void trackEvent(String eventName) {
        BusProvider.getBackgroundBus().post(new ScreenViewEvent(eventName));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Timber.d("onDismiss called, all good?");
        if(viewImageFragment != null) {
            // Only a child that exists is asked for sendImageInfo, so dismissing before attach
            // just logs.
            viewImageFragment.sendImageInfo();
        }else {
            Timber.d("mViewImageFragment = Null!!!");
        }
    }

    @Override
    public void onStoryFinished() {
        // Dragging is turned off first so the user cannot pull the content back while it animates
        // off-screen and the layout waits to dismiss.
        contentLayout.setDraggingEnabled(false);
        contentLayout.setShouldDismissOnIdle(true);
        contentLayout.animateOverlayTo(1.0f);
    }
}
