/*
 * Shows a full-screen dialog of sticker categories in a tabbed pager, and routes a tapped sticker
 * to a renderer that places it in the host's sticker container. Categories come from the list
 * given to newInstance or, when there is none, from an API request whose success and failure
 * callbacks come back to this fragment. Both paths drop hidden follow-up stickers before the pages
 * reach the adapter. The host is found in onCreate, first from the target fragment and then from
 * the activity, and is cleared in onDestroy. On API 17 and above a RenderScript context blurs a
 * snapshot of an EditPhotoFragment target off the main thread, and the result becomes the dialog
 * background.
 */
package no.bridadex.gobi.sticker.picker.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.Sticker;
import no.bridadex.gobi.api.model.StickerResult;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.gui.main.fragment.EditPhotoFragment;
import no.bridadex.gobi.sdk.camera2.ImageLoader;
import no.bridadex.gobi.sticker.picker.StickerPickerListener;
import no.bridadex.gobi.sticker.picker.model.StickerCategory;
import no.bridadex.gobi.sticker.picker.model.StickerItem;
import no.bridadex.gobi.sticker.picker.render.DynamicStickerRenderer;
import no.bridadex.gobi.sticker.picker.render.ImageStickerRenderer;
import no.bridadex.gobi.sticker.picker.render.InteractiveStickerPresenter;
import no.bridadex.gobi.sticker.picker.ui.dialog.StickerInteractiveDialogs;
import no.bridadex.gobi.sticker.picker.ui.dialog.StickerLockedPopup;
import no.bridadex.gobi.sticker.picker.ui.dialog.StoryPickerDialog;
import no.bridadex.gobi.sticker.picker.ui.pager.StickerPagerAdapter;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.ViewUtils;
import no.bridadex.gobi.view.GestureTransformLayout;

import timber.log.Timber;

import retrofit.Callback;

import retrofit2.Response;

import rx.Single;

public class StickerCollectionFragment extends FullScreenDialogFragment implements StickerPickerListener, Callback {

    /**
     * Lets showLockedPopup find a popup that is already open, so that only one is shown at a time.
     */
    private static final String FRAGMENT_TAG_LOCKED_STICKER_POPUP = "sticker_popup";
    private static final String FRAGMENT_TAG_PICK_STORY_DIALOG = "dialog_storyPicker";

    /**
     * Stays null when neither the target fragment nor the activity implements StickerHost;
     * unlocked picks are then ignored and screenRatio attaches nothing.
     */
    private StickerHost host;

    /**
     * Set by newInstance or by onStickersLoaded; if it is still null in onCreateView, a network
     * fetch is started instead.
     */
    private List<StickerCategory> stickers;
    private StickerPagerAdapter pagerAdapter;

    /**
     * Shared by the exit button and the root view, so a tap on the root outside the pager content
     * also closes the dialog. Dismissing while allowing state loss lets it run after state has
     * been saved.
     */
    private final View.OnClickListener dismissListener2 = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            dismissAllowingStateLoss();
        }
    };

    /**
     * Transparent so that the dim and the root view's background, which may be blurred, show
     * through the window.
     */
    private final ColorDrawable transparentBackground = new ColorDrawable(Color.TRANSPARENT);

    /**
     * Binding Glide to this fragment ties the thumbnail requests to its lifecycle;
     * DiskCacheStrategy.ALL keeps both the source and the transformed bitmaps on disk.
     */
    private final ImageLoader imageLoader = new ImageLoader() {
        @Override
        public void load(final ImageView imageView, final String url) {
            Glide.with(StickerCollectionFragment.this)
                 .load(url)
                 .asBitmap()
                 .diskCacheStrategy(DiskCacheStrategy.ALL)
                 .fitCenter()
                 .into(imageView);
        }
    };
    /**
     * Read from preferences in onCreateView and passed, in this order, as the two arguments of the
     * sticker update request.
     */
    private String language;
    private String country;

    /**
     * The list is stored in a field, not in an arguments bundle, so a fragment that the system
     * recreates starts with null stickers and falls back to the fetch in onCreateView.
     */
    public static StickerCollectionFragment newInstance(List<Sticker> stickers) {
        final List<StickerCategory> stickerCategories = StickerCategory.groupStickers(stickers);
        final StickerCollectionFragment fragment = new StickerCollectionFragment();
        removeHiddenStickers(stickerCategories);
        fragment.stickers = stickerCategories;
        return fragment;
    }

    /**
     * Implemented by the target fragment or the activity; sticker views are added to
     * getStickerContainer.
     */
    public interface StickerHost {
        ViewGroup getStickerContainer();
        ViewGroup getOverlayContainer();
        com.bumptech.glide.RequestManager getRequestManager();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The target fragment is checked first, so it wins over the activity when both implement
        // StickerHost.
        Fragment parentFragment = getTargetFragment();
        if (parentFragment != null && (parentFragment instanceof StickerHost)) {
            host = (StickerHost) parentFragment;
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null && (activity instanceof StickerHost)) {
                host = (StickerHost) activity;
            }
        }

        // The null check keeps an existing RenderScript context rather than creating a second one.
        if (isTallScreen() && renderScript == null) {
            renderScript = RenderScript.create(getContext());
        }
    }

    /**
     * Releases the host and the RenderScript resources. The fields are nulled so that onCreate() can
     * create them again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        host = null;
        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
        if (allocation != null) {
            allocation.destroy();
            allocation = null;
        }
    }

    @Override
    public void onStart() {
        // Each start makes the window fill the screen, dims what lies behind it to 60%, and lets a
        // touch outside cancel the dialog.
        super.onStart();
        final Dialog dialog = getDialog();
        final Window window = dialog.getWindow();
        dialog.setCanceledOnTouchOutside(true);
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setDimAmount(0.6f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(transparentBackground);
    }


    /**
     * Created in onCreate only on API 17 and above and used by blurPhoto; both native resources
     * are released in onDestroy. blurredBackground keeps the last blur so a recreated view and the
     * story picker can reuse it.
     */
    RenderScript renderScript;
    Allocation allocation;
    Drawable blurredBackground;
    private rx.Subscription blurSubscription;

    /**
     * fromCallable delays the snapshot and the blur until subscription, so they run on the io
     * scheduler chosen in onCreateView. The source bitmap is recycled as soon as blurDrawable
     * returns, so the blurred drawable must hold its own pixels.
     */
    private Single<Drawable> blurPhoto(final EditPhotoFragment fragment) {
        return Single.fromCallable(new Callable<Drawable>() {
            @Override
            public Drawable call() throws Exception {
                Bitmap bitmap = fragment.renderToBitmap();
                Drawable blurred = ViewUtils.blurDrawable(bitmap, renderScript, getResources());
                bitmap.recycle();
                return blurred;
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        final View root = inflater.inflate(R.layout.fragment_sticker_collection, container, false);
        final ViewPager pager = (ViewPager) root.findViewById(R.id.viewPager_fragment_stickerCollection);
        final TabLayout tabs = (TabLayout) root.findViewById(R.id.tabLayout_fragment_stickerCollection);
        final ImageButton exit = (ImageButton) root.findViewById(R.id.imageButton_fragmentStickerCollection_exit);

        pagerAdapter = new StickerPagerAdapter(getContext(), imageLoader);
        pagerAdapter.setPicker(this);
        pager.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current tab alive, so nearby tabs aren't rebuilt and
        // their thumbnails aren't reloaded on swipe.
        pager.setOffscreenPageLimit(2);

        tabs.setupWithViewPager(pager);
        exit.setOnClickListener(dismissListener2);
        root.setOnClickListener(dismissListener2);
        language = PrefsHelper.getUsername(getContext());
        country = PrefsHelper.getToken(getContext());
        // With categories already known, the pages are set at once; otherwise the request's result
        // arrives later through success or failure.
        if (stickers != null) {
            pagerAdapter.setPages(stickers);
        } else {
            CallbackAdapter.enqueue(ApiClient.getService().getStickersUpdate(language, country), this);
        }

        if (isTallScreen()) {
            // A blur kept from an earlier view of this instance is shown at once and is replaced
            // when the new blur finishes.
            if (blurredBackground != null) {
                root.setBackgroundDrawable(blurredBackground);
            }
            final Fragment parentFragment = getTargetFragment();
            if (parentFragment instanceof EditPhotoFragment) {
                // The snapshot and the blur run on the io scheduler and the result is applied on
                // the main thread, because it touches views. The subscription is kept so
                // onDestroyView can cancel it.
                blurSubscription = blurPhoto((EditPhotoFragment) parentFragment)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new rx.functions.Action1<Drawable>() {
                            @Override public void call(Drawable drawable) {
                                blurredBackground = drawable;
                                root.setBackgroundDrawable(drawable);
                            }
                        }, new rx.functions.Action1<Throwable>() {
                            @Override public void call(Throwable throwable) {
                                // A failed blur is only logged; the background keeps whatever it
                                // had before.
                                Timber.e(throwable, "Failed to blur");
                            }
                        });
            }
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing before the view is torn down stops a late blur result from being set on a
        // root that is gone.
        if (blurSubscription != null) {
            blurSubscription.unsubscribe();
            blurSubscription = null;
        }
        super.onDestroyView();
    }

    @Override
    public void show(android.support.v4.app.FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStickerAdded(final StickerItem sticker) {
        Timber.d("Sticker %s selected", sticker);
        if (sticker == null) {
            Timber.e("Sticker picked, but it's null");
            return;
        }
        if (!sticker.isUnlocked()) {
            showLockedPopup(sticker);
            return;
        }
        if (host != null) {
            final String category = sticker.getCategory();
            if ("interactive".equals(category)) {
                final Context context = getContext();
                final android.support.v4.app.FragmentManager supportFragmentManager = getFragmentManager();
                // andThen subscribes to pickStoryName only after the join dialog completes, and
                // defer inside pickStoryName holds the story picker back until that moment.
                final Single storyIds = StickerInteractiveDialogs.showJoinDialog(context, supportFragmentManager).andThen(pickStoryName());
                final Single<String> voteIds = StickerInteractiveDialogs.showVoteDialog(context, supportFragmentManager);
                final Single<String> links = StickerInteractiveDialogs.showLinkDialog(context, supportFragmentManager);
                final InteractiveStickerPresenter presenter =
                        new InteractiveStickerPresenter(storyIds, links, voteIds);
                presenter.bind(host, sticker, this);
            } else if ("dynamic".equals(category)) {
                new DynamicStickerRenderer().render(host, sticker, this);
            } else {
                new ImageStickerRenderer().renderImage(host, sticker, this);
            }
        }
    }

    /**
     * Returns early while a popup with the tag exists, so repeated taps don't stack popups.
     */
    private void showLockedPopup(final StickerItem sticker) {
        final android.support.v4.app.FragmentManager supportFragmentManager = getFragmentManager();
        final Fragment existingFragment = supportFragmentManager
                .findFragmentByTag(FRAGMENT_TAG_LOCKED_STICKER_POPUP);
        if (existingFragment != null) {
            return;
        }
        StickerLockedPopup.newInstance(sticker)
                .show(supportFragmentManager, FRAGMENT_TAG_LOCKED_STICKER_POPUP);
    }

    @Override
    public void onStickerRemoved(final StickerItem sticker) {
        if (sticker == null) {
            Timber.e("Long pressed sticker is null");
            return;
        }
        if (sticker.hasDescription()) {
            showLockedPopup(sticker);
        }
    }

    /**
     * True on API 17 (JELLY_BEAN_MR1) and above, whatever the screen size; it gates both the
     * RenderScript creation and the blurred background.
     */
    protected boolean isTallScreen() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Wraps a new image view in a gesture layout that scales up to 5x and is centred in its
     * parent, and adds the wrapper to the host's container when there is one. The inner view is
     * returned either way, so the caller can load into it even when nothing was attached.
     */
    public ImageView screenRatio() {
        GestureTransformLayout containerLayout = new GestureTransformLayout(getContext());
        AppCompatImageView stickerContainer = new AppCompatImageView(getContext());
        stickerContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        containerLayout.setMaxScale(5f);
        containerLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        containerLayout.addView(stickerContainer);

        if (host != null) {
            final ViewGroup parent = host.getStickerContainer();
            if (parent != null) {
                parent.addView(containerLayout);
            }
        }
        return stickerContainer;
    }

    /**
     * Because of defer, a new StoryPickerDialog is shown on each subscription rather than when the
     * chain is built. The result is the display name of the story picked through clearSearch, and
     * a finished blur is reused as the picker's background.
     */
    private Single<String> pickStoryName() {
        return Single.defer(new Callable<Single<String>>() {
            @Override
            public Single<String> call() throws Exception {
                final StoryPickerDialog dialog = new StoryPickerDialog();
                dialog.setBlurredBackground(blurredBackground);
                dialog.show(getFragmentManager(), FRAGMENT_TAG_PICK_STORY_DIALOG);
                return dialog.clearSearch().map(new rx.functions.Func1<StoryToSendTo, String>() {
                    @Override public String call(StoryToSendTo s) {
                        return s.getStoryDisplayName();
                    }
                });
            }
        });
    }

    @Override
    public void success(Object result, Response response) {
        onStickersLoaded((StickerResult) result, response);
    }

    public void onStickersLoaded(StickerResult response, Response successResponse) {
        // The response can come back after the dialog has closed; with no view there is no pager
        // to fill, so the result is dropped.
        if (isDetached() || getView() == null) {
            Timber.d("StickerCollection already detached. Canceling success callback");
            return;
        }
        // Any other status, null included, leaves the pages unchanged and shows no error.
        if ("success".equals(response.getStatus())){
            Timber.d("Got stickers: %s", response.getStickers());
            final List<StickerCategory> categories = StickerCategory.groupStickers(response.getStickers());
            removeHiddenStickers(categories);
            stickers = categories;
            pagerAdapter.setPages(stickers);
        }
    }

    /**
     * For each locked sticker that has a next sticker, that next sticker is removed from the same
     * category, so a chain lists only its first locked step. For example, [A locked with next B,
     * B, C] becomes [A, C]. Removal waits until after the loop, because removing from the list
     * while iterating over it would throw ConcurrentModificationException.
     */
    private static void removeHiddenStickers(final List<StickerCategory> stickerCategories) {
        for(StickerCategory category : stickerCategories) {
            final List<StickerItem> stickers = category.getStickers();
            final ArrayList<StickerItem> hidden = new ArrayList<StickerItem>(2);
            for(StickerItem sticker : stickers) {
                final StickerItem nextSticker = sticker.getNextSticker();
                if (!sticker.isUnlocked() && nextSticker != null) {
                    hidden.add(nextSticker);
                    Timber.d("Removing %s", nextSticker.getName());
                }
            }
            stickers.removeAll(hidden);
        }
    }

    @Override
    public void failure(final Throwable failure) {
        // A toast appears only while a context is still attached; stickers stays as it was, so a
        // fragment that had none keeps an empty pager.
        Timber.e(failure, "Failed to get stickers");
        final Context context = getContext();
        if (context != null) {
            Toast.makeText(context, "Failed to get stickers", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
    }
}
