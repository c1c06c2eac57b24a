/*
 * Shows the story list as a pull-to-refresh recycler view under a header, inside a coordinator
 * layout. A StoryListPresenter created in onCreateView supplies the adapter and reports load
 * results back through onLoaded and onLoadFailed, while onRefresh starts a bounce animation and
 * asks the presenter for remote stories. Two coordinator behaviors follow the recycler's vertical
 * position: one stretches and fades the header and drives the loading animation, the other moves
 * an end filler that the layout manager sizes to cover space left under a short list. Between
 * onStart and onStop the fragment and the presenter are registered on the main bus, where the
 * fragment receives upload-count and tab-notification events.
 */
package no.bridadex.gobi.gui.main.stories;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.squareup.otto.Subscribe;

import java.util.List;

import dagger.Lazy;
import dagger.android.support.AndroidSupportInjection;
import javax.inject.Provider;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.StoryStatus;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.bus.TabNotificationUpdatedEvent;
import no.bridadex.gobi.bus.events.FailedUploadCountEvent;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.gui.main.activity.CameraButtonClickListener;
import no.bridadex.gobi.gui.main.dialogs.StoryPopupDialog;
import no.bridadex.gobi.gui.main.fragment.SettingsFragment;
import no.bridadex.gobi.gui.story2.CreateStoryFragment;
import no.bridadex.gobi.manager.frequency.FrequencyTracker;
import no.bridadex.gobi.manager.offline.upload2.OfflineUploadQueue;
import no.bridadex.gobi.manager.offline.upload2.Upload;
import no.bridadex.gobi.util.CyclicEaseInterpolator;
import no.bridadex.gobi.util.callback.UnfollowGroupCallback;
import no.bridadex.gobi.view.ElasticRecyclerView;
import no.bridadex.gobi.view.RefreshableRecyclerView;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import timber.log.Timber;

/**
 * The frament that shows the story list
 */
public class MainListFragment extends FullScreenDialogFragment implements View.OnClickListener,
        StoryPopupDialog.StoryActionListener, StoryListPresenter.Listener,
        ElasticRecyclerView.OnScrolledListener,
        RefreshableRecyclerView.OnRefreshListener {
    private FrameLayout header;
    LottieAnimationView loadingAnimation;
    RefreshableRecyclerView recyclerView;
    private View endFiller;
    private LinearLayout createButton;
    private ImageView settingsButton;
    private ConstraintLayout headerLayout;
    /**
     * These four fields are package-private rather than private so MainListFragmentInjector, in
     * the same package, can assign them during injection in onAttach.
     */
    OfflineUploadQueue uploadManager;
    Lazy<FrequencyTracker> managerProvider;
    Credentials sessionStore;
    Provider<UnfollowGroupCallback> cacheProvider;
    private EndFillerBehavior endFillerBehavior;
    private StoryListPresenter presenter;
    private TranslateAnimation bounceAnimation;
    private CameraButtonClickListener activityHost;
    /**
     * Natural header height in pixels, measured once in onViewCreated; used as the recycler's top
     * padding and as the base of the header's stretched height.
     */
    private int headerHeight;
    /**
     * True from onRefresh until onLoaded or onLoadFailed finds the recycler still refreshing;
     * while true the header behavior stops updating the first header child and the loading
     * animation's progress and offset.
     */
    private boolean isRefreshing;
    private ScrollOffsets offsets;
    private boolean pendingScrollReset = false;
    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach so the injected fields are filled before later
        // lifecycle steps use them, such as refreshUploadCount reading uploadManager in onStart.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_list_container, container, false);
        endFiller = v.findViewById(R.id.view_fragmentMainListContainer_endFiller);
        header = (FrameLayout) v.findViewById(R.id.FrameLayout_fragmentMainListContainer_header);
        loadingAnimation = (LottieAnimationView) v.findViewById(R.id.LottieAnimationView_fragmentMainListContainer_loadingAnim);
        recyclerView = (RefreshableRecyclerView) v.findViewById(R.id.RefreshableRecyclerView_fragmentMainListContainer_content);
        headerLayout = (ConstraintLayout) v.findViewById(R.id.ConstraintLayout_fragmentMainListContainer_header);
        createButton = (LinearLayout) v.findViewById(R.id.Button_fragmentMainListContainer_create);
        settingsButton = (ImageView) v.findViewById(R.id.ImageButton_fragmentMainListContainer_settings);

        offsets = new ScrollOffsets();
        // activityHost is passed by its value at this moment, so a host given later through
        // setActivityHost does not reach the presenter through this argument.
        presenter = new StoryListPresenter(this, activityHost);
        presenter.setListener(this);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Measure the header layout
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring with UNSPECIFIED specs on both axes makes the header report its natural height
        // before any layout pass, so headerHeight is known when the recycler padding is set below.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        headerLayout.measure(widthSpec, heightSpec);
        headerHeight = headerLayout.getMeasuredHeight();
        recyclerView.setFocusable(true);
        recyclerView.requestFocus();
        recyclerView.setItemAnimator(null);
        StretchLayoutManager manager = new StretchLayoutManager(getContext(), recyclerView);
        recyclerView.setLayoutManager(manager);
        recyclerView.setOnScrolledListener(this);
        recyclerView.setAdapter(presenter.getAdapter());
        // Top padding equal to the header height places the first item just below the header;
        // measureItemsUpTo starts its running total from this padding.
        recyclerView.setPadding(0, headerHeight, 0, 0);
        recyclerView.setOnRefreshListener(this);

        HeaderParallaxBehavior behavior = new HeaderParallaxBehavior();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) header.getLayoutParams();
        // The behavior makes the header depend on the recycler, so the coordinator calls back into
        // it each time the recycler moves.
        params.setBehavior(behavior);

        endFillerBehavior = new EndFillerBehavior();
        params = (CoordinatorLayout.LayoutParams) endFiller.getLayoutParams();
        params.setBehavior(endFillerBehavior);

        // A 40 pixel downward move repeated without end, each 500 ms cycle shaped by
        // CyclicEaseInterpolator; it runs on the loading animation from onRefresh until onLoaded
        // or onLoadFailed clears it.
        bounceAnimation = new TranslateAnimation(0, 0, 0, 40);
        bounceAnimation.setInterpolator(new CyclicEaseInterpolator());
        bounceAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        bounceAnimation.setDuration(500L);
        settingsButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        ViewCompat.requestApplyInsets(getView());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refresh the data and register for bus events
        presenter.refresh();
        // The upload count is fetched on every start; its result comes back later as a
        // FailedUploadCountEvent posted to the main bus.
        refreshUploadCount();
        // Both this fragment and the presenter subscribe. The unregister calls in onStop() have to
        // mirror these two registrations.
        BusProvider.getMainBus().register(this);
        BusProvider.getMainBus().register(presenter);
    }

    @Override
    public void onStop() {
        super.onStop();

        BusProvider.getMainBus().unregister(this);
        BusProvider.getMainBus().unregister(presenter);
    }

    public void setActivityHost(CameraButtonClickListener activityHost) {
        this.activityHost = activityHost;
    }

    @Subscribe
    public void onFailedUploadCountChanged(FailedUploadCountEvent event) {
        offsets.setFooterOffset(event.getCount());
    }

    @Subscribe
    public void onTabNotificationUpdatedEvent(TabNotificationUpdatedEvent event) {
        // Only notifications for tab index 2 change the header offset; events for other tabs are
        // ignored.
        if (event.tab == 2) {
            updateNotificationCount(event.getCount());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == settingsButton) {
            SettingsFragment settingsFragment = new SettingsFragment();
            // The list fragment is set as the dialog's target with request code 0, so the dialog
            // can reach it through getTargetFragment; the create dialog below is wired the same
            // way.
            settingsFragment.setTargetFragment(this, 0);
            settingsFragment.show(getFragmentManager(), "settings_fragment");
        } else if (v == createButton){
            CreateStoryFragment createStoryFragment = CreateStoryFragment.newInstance(1, "");
            createStoryFragment.setTargetFragment(this, 0);
            createStoryFragment.show(getFragmentManager(), "createStoryNameDialog");
        }
    }

    @Override
    public void onLoaded() {
        // Cleanup happens only while the recycler still shows a refresh; a load that ends with no
        // pull-to-refresh on screen leaves the recycler and animation untouched.
        if (recyclerView.isRefreshing()) {
            recyclerView.init();
            loadingAnimation.clearAnimation();
            isRefreshing = false;
        }
    }

    @Override
    public void onLoadFailed() {
        // Same cleanup as onLoaded, so a failed load still stops the bounce and lets the header
        // behavior resume its updates.
        if (recyclerView.isRefreshing()) {
            recyclerView.init();
            loadingAnimation.clearAnimation();
            isRefreshing = false;
        }
    }

    @Override
    public void onRefresh(RefreshableRecyclerView view) {
        // Set before the animation starts so the header behavior stops writing the loading
        // animation's progress and offset while it bounces.
        isRefreshing = true;
        loadingAnimation.startAnimation(bounceAnimation);
        refreshUploadCount();
        presenter.loadRemoteStories();
    }

    private void updateNotificationCount(int offset) {
        offsets.setHeaderOffset(offset);
    }

    private class StretchLayoutManager extends ElasticRecyclerView.ElasticLinearLayoutManager {
        StretchLayoutManager(Context context, ElasticRecyclerView view) {
            super(context, view);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // The target height is the recycler's own height as seen by this layout manager.
            int bottomBarHeight = getHeight();

            // Measure items from the top until we reach the bottom bar height
            int scrolledHeight = measureItemsUpTo(recycler, state, bottomBarHeight);

            // When padding plus items fall short of the recycler, the filler covers the rest; with
            // a 1000 px recycler, 200 px padding and two 300 px items the total is 800, so the
            // filler gets 200 px.
            if (scrolledHeight < bottomBarHeight) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) endFiller.getLayoutParams();
                params.height = bottomBarHeight - scrolledHeight;
                endFiller.setLayoutParams(params);
                // The filler's requestLayout runs on a later turn of the message loop rather than
                // inside the recycler layout pass that is running now.
                endFiller.post(new Runnable() {
                    @Override
                    public void run() {
                        endFiller.requestLayout();
                    }
                });
                endFiller.setVisibility(View.VISIBLE);
            } else {
                endFiller.setVisibility(View.GONE);
            }

            // Children are laid out by the parent class only after the filler has been sized or
            // hidden.
            super.onLayoutChildren(recycler, state);
        }

        /**
         * Measures items from position 0 and stops once the running total reaches bottomBarHeight.
         * This limits how many views get created. With no items it returns the starting value from
         * getPaddingTop().
         */
        private int measureItemsUpTo(RecyclerView.Recycler recycler, RecyclerView.State state, int bottomBarHeight) {
            int itemCount = state.getItemCount();

            // With 200 px padding, a 1000 px target and 300 px items the total goes 500, 800, 1100
            // and the loop stops before a fourth item, so the result can pass the target by up to
            // one item height.
            int scrolledHeight = getPaddingTop();
            for (int i = 0; i < itemCount; ++i) {
                if (scrolledHeight >= bottomBarHeight) {
                    break;
                }

                View child = recycler.getViewForPosition(i);

                // Zero used width and height measure the child against the full recycler size less
                // its padding.
                measureChild(child, 0, 0);
                scrolledHeight += child.getMeasuredHeight();

                // Hand the measured view back to the recycler
                recycler.recycleView(child);
            }

            return scrolledHeight;
        }
    }

    private class HeaderParallaxBehavior extends CoordinatorLayout.Behavior<FrameLayout> {
        public HeaderParallaxBehavior() { }

        @Override
        public boolean onMeasureChild(CoordinatorLayout parent, FrameLayout child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
            int widthSpec = parentWidthMeasureSpec;
            // The header is exactly as tall as its natural height plus the recycler's downward
            // offset; a recycler Y of 120 with headerHeight 180 gives 300.
            int heightSpec = View.MeasureSpec.makeMeasureSpec((int) recyclerView.getY() + headerHeight, View.MeasureSpec.EXACTLY);

            child.measure(widthSpec, heightSpec);
            return true;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, FrameLayout child, int layoutDirection) {
            // Pinned at the top-left corner, so a pull only changes the header's height.
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            return true;
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, FrameLayout child, View dependency) {
            // We only depend on the scrollable view
            return dependency == recyclerView;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, FrameLayout child, View dependency) {
            // The header re-measures on every recycler move because its height depends on the
            // recycler's Y.
            child.requestLayout();
            child.invalidate();

            // distanceFactor runs from 0 to 1: the recycler's Y is capped at the refresh distance
            // and divided by it, so a refresh distance of 200 with Y of 50 gives 0.25.
            float totalDistance = ((RefreshableRecyclerView) dependency).getRefreshDistance();
            float currentDistance = Math.min(totalDistance, dependency.getY());
            float distanceFactor = currentDistance / totalDistance;
            if (!isRefreshing) {
                // The first header child reaches alpha 1 at a third of the refresh distance and is
                // hidden outright at factor 0; the loading animation's progress rises to 0.75 and
                // it shifts up by a fifth of the pull.
                child.getChildAt(0).setAlpha(3 * distanceFactor);
                if (distanceFactor == 0) {
                    child.getChildAt(0).setVisibility(View.GONE);
                } else {
                    child.getChildAt(0).setVisibility(View.VISIBLE);
                }
                loadingAnimation.setProgress(0.75f * distanceFactor);
                loadingAnimation.setTranslationY(dependency.getY() * -0.2f);

            }
            // The second header child fades out as the pull grows, reaching 0 at the full refresh
            // distance; this runs even while refreshing.
            child.getChildAt(1).setAlpha(1 - distanceFactor);

            return true;
        }
    }

    private class EndFillerBehavior extends CoordinatorLayout.Behavior<View> {
        EndFillerBehavior() {
            super();
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
            // We only depend on the scrollable view
            return dependency == recyclerView;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
            // The filler is shifted by the recycler's Y so it stays directly under the pulled
            // list.
            child.setTranslationY(dependency.getY());
            return false;
        }
    }

    /**
     * Holds the latest tab notification count as headerOffset and the upload count as
     * footerOffset, both set from bus events.
     */
    private class ScrollOffsets {
        private int headerOffset = 0;
        private int footerOffset = 0;

        ScrollOffsets() { }

        public void setHeaderOffset(int offset) {
            this.headerOffset = offset;
        }

        public void setFooterOffset(int offset) {
            this.footerOffset = offset;
        }
    }

    @Override
    public void onScrolled(ElasticRecyclerView.ScrollingState state, int dy) {
    }

    @Override
    public void onEditRequested(StoryStatus story) {
        presenter.openStoryView(story);
    }

    @Override
    public void onRemoveRequested(StoryStatus story) {
        // The injected provider is handed to the presenter as is, so the presenter decides when a
        // callback instance is obtained.
        presenter.confirmUnfollow(story, cacheProvider);
    }

    public void translateHeader(float translateY) {
        header.setTranslationY(translateY);
    }

    public void fadeHeader(float alpha) {
        header.setAlpha(alpha);
    }

    public float getHeaderHeight() {
        // Returns the header's laid-out height, which differs from headerHeight once the parallax
        // behavior has stretched it.
        return header.getHeight();
    }

    public void resetScroll() {
        Timber.d("Resetter skroll");
        recyclerView.scrollToPosition(0);
    }

    public void refreshUploadCount() {
        // Pending uploads are observed on the main thread; each emitted list becomes a
        // FailedUploadCountEvent carrying the list size, which reaches onFailedUploadCountChanged
        // while this fragment is registered, and errors are only logged.
        uploadManager.pendingUploads().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<Upload>>() {
            @Override
            public void call(List<Upload> uploads) {
                onUploadsCounted(uploads);
            }

            public void onUploadsCounted(List<Upload> allUploads) {
                BusProvider.getMainBus().post(new FailedUploadCountEvent(allUploads.size()));
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Timber.e(throwable, "Failed to load pending uploads");
            }
        });
    }
}
