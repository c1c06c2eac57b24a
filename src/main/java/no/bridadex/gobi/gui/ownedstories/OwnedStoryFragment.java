/*
 * Shows one story the user owns as a full-screen dialog, with the story's images and, for story
 * type 3, images waiting for approval or, for story type 1, users asking to join. onCreate reads
 * the story from the arguments. onCreateView builds a two-column grid around a
 * StorySectionController and starts the loads, and each network callback hands its list to that
 * controller and reveals the grid when the list is non-empty. Selection counts come back through
 * onCountChanged to drive the done bar, and the done button sends accepted and rejected keys in
 * one batch request. Between onStart and onStop the fragment listens on the main bus, so renames
 * and thumbnail changes reach it.
 */
package no.bridadex.gobi.gui.ownedstories;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import timber.log.Timber;

import dagger.android.support.AndroidSupportInjection;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.GetPendingImagesResult;
import no.bridadex.gobi.api.model.GroupMember;
import no.bridadex.gobi.api.model.MembersAndRequestersInGroupResult;
import no.bridadex.gobi.api.model.MyUpload;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.bus.event.StoryCountEvent;
import no.bridadex.gobi.storage.StoryEntry;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.gui.main.fragment.MyUploadImageFragment;
import no.bridadex.gobi.gui.adapter.GroupRequestItem;
import no.bridadex.gobi.gui.adapter.MyUploadsViewType;
import no.bridadex.gobi.gui.adapter.PendingImagesViewType;
import no.bridadex.gobi.gui.adapter.StoryAdapter;
import no.bridadex.gobi.gui.adapter.StorySectionController;
import no.bridadex.gobi.gui.adapter.StorySpanSizeLookup;
import no.bridadex.gobi.gui.story.StorySettingsFragment;
import no.bridadex.gobi.model.IdentifiedValue;
import no.bridadex.gobi.util.callback.LoggingCallback;
import no.bridadex.gobi.util.sticker.StickerLoader;
import no.bridadex.gobi.view.CustomFontButton;
import no.bridadex.gobi.view.CustomFontTextView;

import retrofit.Callback;

import retrofit2.Response;

public class OwnedStoryFragment extends FullScreenDialogFragment
        implements View.OnClickListener,
        StorySectionController.SelectionCountListener, StorySectionController.StoryActionListener,
        StorySettingsFragment.StorySettingsListener {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String STORY_NAME = "story_name";
    private static final String STORY_DISPLAY_NAME = "story_display_name";
    private static final String THUMBNAIL_URL = "story_thumbnail";
    private static final String STORY_TYPE = "story_type";

    private StoryChangeListener listener;

    private View backButton;
    private ImageView settingsButton;
    private CustomFontTextView titleView;

    private ViewGroup doneContainer;
    private CustomFontTextView acceptCount;
    private CustomFontTextView deleteCount;

    private CustomFontButton doneButton;


    private RecyclerView imagesList;
    /**
     * Null until onCreateView assigns it; every callback, listener and onDismiss reads it, and all
     * the loads are started from onCreateView after it is created.
     */
    StorySectionController pendingItems;

    private TextView emptyView;

    /**
     * Filled by AndroidSupportInjection in onAttach, or set directly by OwnedStoryBinder.bind;
     * loadStoryItems and every request read its username and token.
     */
    @Inject Credentials session;

    private StoryAdapter imageAdapter;
    private String storyName;
    private String displayName;
    private String thumbnailUrl;
    private int storyType;
    /**
     * Set only by onStoryDeleted, so onDismiss can tell a deletion from an ordinary close.
     */
    private boolean storyDeleted;

    public OwnedStoryFragment() {
        // Required empty public constructor
    }

    /**
     * Values go into the arguments Bundle rather than fields, so they are read again in onCreate
     * whenever the fragment is created.
     */
    public static OwnedStoryFragment newInstance(String storyName, String displayName, String thumbnailUrl, int storyType) {
        OwnedStoryFragment fragment = new OwnedStoryFragment();
        Bundle args = new Bundle();
        args.putString(STORY_NAME, storyName);
        args.putString(STORY_DISPLAY_NAME, displayName);
        args.putString(THUMBNAIL_URL, thumbnailUrl);
        args.putInt(STORY_TYPE, storyType);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep null and 0, and with storyType 0 loadStoryItems
        // requests only the story images.
        if (getArguments() != null) {
            storyName = getArguments().getString(STORY_NAME);
            displayName = getArguments().getString(STORY_DISPLAY_NAME);
            storyType = getArguments().getInt(STORY_TYPE);
            thumbnailUrl = getArguments().getString(THUMBNAIL_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_admin_owned_story, container, false);
        backButton = view.findViewById(R.id.button_admin_owned_story_back);
        settingsButton = (ImageView) view.findViewById(R.id.imageView_fragmentAdminOwnedStory_settings);
        titleView = (CustomFontTextView) view.findViewById(R.id.customFontTextView_owned_story_title);
        imagesList = (RecyclerView) view.findViewById(R.id.recyclerView_owned_stories);
        emptyView = (TextView) view.findViewById(R.id.textView_fragmentFragmentAdminOwnedStory_empty);
        acceptCount = (CustomFontTextView) view.findViewById(R.id.customFontTextView_admin_owned_accept_number);
        deleteCount = (CustomFontTextView) view.findViewById(R.id.customFontTextView_admin_owned_delete_number);
        doneContainer = (ViewGroup) view.findViewById(R.id.viewGroup_owned_story_done_container);
        doneButton = (CustomFontButton) view.findViewById(R.id.customFontButton_owned_story_done);



        titleView.setText(displayName);

        StickerLoader loader = new StickerLoader(this);
        imageAdapter = new StoryAdapter(getActivity(), inflater);
        // This fragment is passed twice, once as the selection-count listener and once as the
        // story-action listener.
        pendingItems = new StorySectionController(loader, imageAdapter, getActivity(), this, this);


        // Two columns; how many columns each position takes is decided by StorySpanSizeLookup from
        // the adapter contents.
        GridLayoutManager layout = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        layout.setSpanSizeLookup(new StorySpanSizeLookup(imageAdapter));

        imagesList.setLayoutManager(layout);
        imagesList.setAdapter(imageAdapter);

        // Starts on the empty view; only showItemsList swaps the two, and nothing here swaps them
        // back.
        emptyView.setVisibility(View.VISIBLE);
        imagesList.setVisibility(View.GONE);

        // The empty text fades in from alpha 0 after 600 ms over 400 ms, so a callback that calls
        // showItemsList within the delay hides it before it shows.
        emptyView.setAlpha(0);
        emptyView.animate().alpha(1).setInterpolator(new DecelerateInterpolator()).setStartDelay(600).setDuration(400L);

        // Needs session already injected and pendingItems already created above.
        loadStoryItems();

        doneButton.setOnClickListener(this);

        backButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        return view;
    }

    /**
     * Always requests the story images, and adds a second request only for types 3 and 1; the
     * responses arrive independently and in any order, each feeding its own section of
     * pendingItems.
     */
    private void loadStoryItems() {
        StoryImagesCallback callback = new StoryImagesCallback();
        CallbackAdapter.enqueue(ApiClient.getService().getImagesInStory(session.username, session.token, storyName), callback);

        if (storyType == 3) {
            PendingImagesCallback pendingImagesCallback = new PendingImagesCallback();
            CallbackAdapter.enqueue(ApiClient.getService().getPendingImagesForApproval(session.username, session.token, storyName),
                    pendingImagesCallback);
        } else if (storyType == 1) {
            PendingUsersCallback pendingUsersCallback = new PendingUsersCallback();
            CallbackAdapter.enqueue(ApiClient.getService().getMembersAndRequesters(session.username, session.token, storyName),
                    pendingUsersCallback);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach, so session is set before onCreateView reaches
        // loadStoryItems.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {

        if (v == settingsButton) {
            StorySettingsFragment settings = StorySettingsFragment.newInstance(storyName, displayName, thumbnailUrl, storyType);
            settings.setLayoutMode(this);
            settings.show(getFragmentManager(), "storySettings");
        } else if (v == backButton) {
            dismiss();
        } else if (v == doneButton) {
            // Both key lists come from the controller's current selection; the log text names
            // rejected keys as to be deleted and selected keys as to be accepted.
            String rejectedStr = pendingItems.encodeRejectedKeys();
            String acceptedStr = pendingItems.encodeSelectedKeys();
            Timber.d("Done, ToBeDeleted: %s; toBeAccpeted: %s",
                    rejectedStr, acceptedStr);

            Callback<Result> callback = new Callback<Result>() {
                @Override
                public void success(Result result, Response response) {
                    handleResult(result, response);
                }

                // Only a result whose isSuccess is true clears the controller's items.
                void handleResult(Result result, Response response) {
                    Timber.d("BatchUploadYeah");
                    // A refusal also comes as a 200 answer; the choices stay for another try
                    if (result.isSuccess()) pendingItems.clearItems();
                }

                @Override
                public void failure(Throwable t) {
                    Timber.e(t, "Failed to submit pending images for story %s", storyName);
                }
            };

            // Accepted and rejected keys travel together in one request for this story.
            CallbackAdapter.enqueue(ApiClient.getService().approvePendingImagesBatch(session.username, session.token, storyName,
                    acceptedStr, rejectedStr), callback);

            // Local items are cleared once the request succeeds, so a failed request keeps them.
        }
    }

    @Override
    public void onPendingRequestsRemoved() {
        Timber.d("RemoveAllPending");
        pendingItems.removeAllItems();

    }

    @Override
    public void onStoryDeleted() {
        if (listener != null) {
            // Reports -1 instead of a counted value; onDismiss then skips posting the counted
            // value.
            listener.onCountChanged(-1, storyName);
        }

        BusProvider.getMainBus().post(new StoryCountEvent(storyName, -1));
        // Set before dismiss() because dismissing runs onDismiss, which reads this flag.
        storyDeleted = true;
        dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCountChanged(StorySectionController.SelectionCounts counts) {
        int item1 = counts.checkedCount;
        int item2 = counts.totalCount;

        // The bar hides only when both counts are zero; for example checkedCount 2 and totalCount
        // 5 keep it visible, showing 5 as accepted and 2 as deleted.
        if (item2 == 0 && item1 == 0) {
            doneContainer.setVisibility(View.GONE);
        } else {
            doneContainer.setVisibility(View.VISIBLE);
        }

        // Formatted with the default locale, so the digits follow the device's locale.
        acceptCount.setText(String.format(Locale.getDefault(), "%d", item2));
        deleteCount.setText(String.format(Locale.getDefault(), "%d", item1));
    }

    /**
     * Called from each load callback when its list is non-empty; a single non-empty section is
     * enough to show the grid.
     */
    void showItemsList() {
        emptyView.setVisibility(View.GONE);
        imagesList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The current count is reported to the listener and the main bus each time the dialog is
        // dismissed, before the superclass handles it, unless the story was deleted.
        if (!storyDeleted) {
            // The reported count is whatever the controller's countStories returns at the moment
            // of dismissal.
            int count = pendingItems.countStories();
            if (listener != null) {
                listener.onCountChanged(count, storyName);
            }
            BusProvider.getMainBus().post(new StoryCountEvent(storyName, count));
        }
        super.onDismiss(dialog);
    }

    /**
     * Receives the story's count on each dismissal, or -1 when the story was deleted.
     */
    public interface StoryChangeListener {
        void onCountChanged(int count, String storyName);
    }

    @Override
    public void onUserAccepted(GroupRequestItem.RequestEntry user) {
        pendingItems.removeStory(user);
        LoggingCallback<Result> loggingCallback = new LoggingCallback<>();
        CallbackAdapter.enqueue(ApiClient.getService().acceptPersonToStory(session.username, session.token,
                storyName, user.value), loggingCallback);
    }

    @Override
    public void onUserRejected(GroupRequestItem.RequestEntry user) {
        pendingItems.removeStory(user);
        LoggingCallback<Result> loggingCallback = new LoggingCallback<>();
        CallbackAdapter.enqueue(ApiClient.getService().deleteRequester(session.username, session.token,
                storyName, user.value), loggingCallback);
    }

    /**
     * Feeds pending-approval images to the controller; a non-success status still passes an empty
     * list, while a network failure only logs and adds nothing.
     */
    private class PendingImagesCallback implements Callback<GetPendingImagesResult> {

        @Override
        public void success(GetPendingImagesResult apiResult, Response response) {
            handlePending(apiResult, response);
        }

        void handlePending(GetPendingImagesResult apiResult, Response response) {
            // Comparing from the literal keeps a null status on the else branch instead of
            // throwing, and the match ignores case.
            if ("success".equalsIgnoreCase(apiResult.getStatus())) {
                List<MyUpload> imageList = apiResult.getData();
                if (!imageList.isEmpty()) {
                    showItemsList();
                }
                pendingItems.addPendingImages(imageList);
            } else {
                pendingItems.addPendingImages(new ArrayList<MyUpload>());
            }
        }

        @Override
        public void failure(Throwable error) {
            Timber.e(error, "Failed to get pending images for story %s", storyName);
        }
    }

    /**
     * Same handling as PendingImagesCallback, but the list goes to the controller as the story's
     * uploads.
     */
    private class StoryImagesCallback implements Callback<GetPendingImagesResult> {
        @Override
        public void success(GetPendingImagesResult getPendingImagesResult, Response response) {
            handleImages(getPendingImagesResult, response);
        }

        void handleImages(GetPendingImagesResult getPendingImagesResult, Response response) {
            if ("success".equalsIgnoreCase(getPendingImagesResult.getStatus())) {
                List<MyUpload> imageList = getPendingImagesResult.getData();
                if (!imageList.isEmpty()) {
                    showItemsList();
                }
                pendingItems.addUploads(imageList);
            } else {
                pendingItems.addUploads(new ArrayList<MyUpload>());
            }
        }

        @Override
        public void failure(Throwable error) {
            Timber.e(error, "Failed  to get images for story %s", storyName);
        }
    }

    @Override
    public void onStoryToggled(IdentifiedValue item, boolean isChecked) {
        if (!isChecked) {
            final MyUploadsViewType.MyUploadData data = (MyUploadsViewType.MyUploadData) item.value;
            // A MyUpload is rebuilt from the row's data plus this story's names, so the viewer can
            // show the image.
            final MyUpload image = new MyUpload(0, data.likes, false, storyName, displayName,
                    data.name, 0, data.isVideo, 1, data.seen, data.url, data.stickers);
            MyUploadImageFragment myUploadImageFragment=  MyUploadImageFragment.newInstance(image, 2);
            myUploadImageFragment.setListener(new MyUploadImageFragment.DeleteListener() {
                @Override
                public void onResult(boolean removed) {
                    // The upload row is removed whatever value the viewer reports.
                    pendingItems.removeStory(item);
                }
            });

            myUploadImageFragment.show(getFragmentManager(), "fullScreenImage");
        } else {
            final PendingImagesViewType.PendingImageData data = (PendingImagesViewType.PendingImageData) item.value;
            final MyUpload image = new MyUpload(0, 0, false, storyName, displayName,
                    data.nameKey, 0, data.isVideo, 1, 0, data.url, data.stickers);

            MyUploadImageFragment myUploadImageFragment =  MyUploadImageFragment.newInstance(image, 1);
            myUploadImageFragment.setListener(new MyUploadImageFragment.DeleteListener() {
                @Override
                public void onResult(boolean deleted) {
                    // For a pending image, deleted marks it rejected and anything else marks it
                    // selected; in both cases the adapter then removes and refreshes the row.
                    if (deleted) {
                        // The state check skips items already in the target state, so a second
                        // rejection does not reach the controller again.
                        if (data.state != PendingImagesViewType.PendingImageData.STATE_REJECTED) {
                            pendingItems.rejectItem((PendingImagesViewType.PendingImageRow) item);
                            imageAdapter.removeAndRefresh(item);
                        }
                    } else {
                        // Likewise an already selected item is not selected a second time.
                        if (data.state != PendingImagesViewType.PendingImageData.STATE_SELECTED) {
                            pendingItems.selectItem((PendingImagesViewType.PendingImageRow) item);
                            imageAdapter.removeAndRefresh(item);
                        }
                    }
                }
            });

            myUploadImageFragment.show(getFragmentManager(), "fullScreenImage");
        }
    }

    /**
     * May stay unset; both places that call the listener skip a null one.
     */
    public void setStoryChangeListener(StoryChangeListener listener){
        this.listener = listener;
    }



    /**
     * Reads only the requesters from the members-and-requesters answer and ignores the members; a
     * non-success status still passes an empty list.
     */
    private class PendingUsersCallback implements Callback<MembersAndRequestersInGroupResult> {
        @Override
        public void success(MembersAndRequestersInGroupResult getPendingUsersResult, Response response) {
            handleUsers(getPendingUsersResult, response);
        }

        void handleUsers(MembersAndRequestersInGroupResult getPendingUsersResult, Response response) {
            if ("success".equalsIgnoreCase(getPendingUsersResult.getStatus())) {
                List<GroupMember> imageList = getPendingUsersResult.getData().getRequesters();
                if (!imageList.isEmpty()) {
                    showItemsList();
                }
                pendingItems.addPendingUsers(imageList);
            } else {
                pendingItems.addPendingUsers(new ArrayList<GroupMember>());
            }
        }

        @Override
        public void failure(Throwable error) {
            Timber.e(error, "Failed to get pending users for story %s", storyName);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so story events posted while the fragment is
        // stopped are not delivered here.
        BusProvider.getMainBus().register(this);
    }

    @Override
    public void onStop() {
        BusProvider.getMainBus().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onStoryUpdated(StoryEntry event) {
        switch (event.getAction()) {

            case THUMBNAIL:
                // Only stored; the new thumbnail is passed on the next time the settings dialog
                // opens.
                thumbnailUrl = event.getName();
                break;
            case STORY_NAME:
                // Updates both the stored name used by later requests and dialogs and the visible
                // title.
                displayName = event.getName();
                titleView.setText(displayName);
                break;
        }
    }
}
