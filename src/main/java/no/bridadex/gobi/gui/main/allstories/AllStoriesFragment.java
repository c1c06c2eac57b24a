/*
 * Shows every story held in the offline cache as a full-screen list, grouped into private and
 * public, and lets the user unfollow a story or open its popup. onViewCreated builds the views,
 * the adapter and the cache, then loads the cache asynchronously and hands the converted stories
 * to the adapter. A tap on a row's follow button opens a confirmation dialog. Confirming it sends
 * the unfollow request with the injected session, and the row is removed once the request callback
 * handles a success. A tap elsewhere on a row opens the story popup with this fragment as its
 * target.
 */
package no.bridadex.gobi.gui.main.allstories;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import dagger.Lazy;
import dagger.android.support.AndroidSupportInjection;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.api.model.StoryStatus;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.gui.main.dialogs.StoryPopupDialog;
import no.bridadex.gobi.manager.frequency.FrequencyTracker;
import no.bridadex.gobi.manager.offline.cache.OfflineStore;
import no.bridadex.gobi.manager.offline.cache.OfflineStoryCache;
import no.bridadex.gobi.util.callback.UnfollowGroupCallback;

import retrofit2.Response;

public class AllStoriesFragment extends FullScreenDialogFragment implements
        StoryPopupDialog.StoryActionListener
{

    protected AllStoriesAdapter adapter;
    protected OfflineStore offlineStoryManager;

    private RecyclerView recyclerView;
    private View backButton;

    @Override
    public void onAttach(Context context) {
        // Injection fills session and apiClientProvider, and it runs before super.onAttach so both
        // are set before any later lifecycle step.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_all_stories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);


        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_fragmentAllStories_stories);
        backButton = view.findViewById(R.id.button_all_stories_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Allowing state loss lets the back button close the dialog even after the host's
                // state has been saved.
                dismissAllowingStateLoss();
            }
        });

        // getContext() is called here, so the layout manager is created only after the view exists.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // onStoryClicked comes from a row's follow button and leads to the unfollow dialog, while
        // onStoryFollowClicked comes from the row itself and opens the popup.
        adapter = new AllStoriesAdapter(new AllStoriesAdapter.StoryClickListener() {
            @Override
            public void onStoryClicked(AllStoriesItem item) {
                AllStoriesFragment.this.unfollowStory(item);
            }

            @Override
            public void onStoryFollowClicked(AllStoriesItem item) {
                AllStoriesFragment.this.showStoryDialog(item.getStory());
            }
        });
        recyclerView.setAdapter(adapter);

        // Create offline story manager
        offlineStoryManager = OfflineStoryCache.create(getContext());

        // The adapter must be set before this call, because the load callback writes into it.
        isTallScreen();
    }

    // Loads the offline stories into the adapter once the store is ready.
    private void isTallScreen()
    {
        offlineStoryManager.load(new OfflineStore.LoadCallback() {
            @Override
            public void onResult(boolean success) {
                // If the load fails, nothing is shown and the list stays empty.
                if (success) {
                    List<StoryToSendTo> allStories = offlineStoryManager.getStories();

                    List<StoryStatus> stories = new ArrayList<>(allStories.size());
                    for(StoryToSendTo s: allStories){
                        // Each cached story becomes a StoryStatus so the adapter can take it, and
                        // the numeric arguments are the same for every entry.
                        StoryStatus status = new StoryStatus(s.getStory(), s.getStoryDisplayName(), 0,0,1,0,null,null,s.getThumbnail());
                        // Copying the private type keeps the adapter's grouping, in which type 1
                        // is private.
                        status.setStoryType(s.getPrivateType());
                        stories.add(status);
                    }

                    adapter.setStories(stories);
                }
            }
        });
    }

    @Inject
    Credentials session;

    @Inject
    Lazy<FrequencyTracker> apiClientProvider;


    protected void unfollowStory(final AllStoriesItem item) {

        // The tracker is fetched when the dialog is built, so the button handler can use it
        // without touching the provider again.
        final FrequencyTracker frequencyTracker = apiClientProvider.get();

        final String storyName = item.getName();

        Resources res = getContext().getResources();
        String title = res.getString(R.string.join_story_dialog_title_unfollow_story, storyName);
        String message = res.getString(R.string.join_story_dialog_text_unfollow_group, storyName);

        MessageDialogFragment dialog = new MessageDialogFragment.Builder()
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.join_story_dialog_button_unfollow_group,
                        new MessageDialogFragment.ClickListener() {
                            @Override
                            public void onClick(
                                    MessageDialogFragment dialog, int which)
                            {

                                // success is routed through handleResult, so the row is removed
                                // only after the base callback has handled the result.
                                UnfollowGroupCallback callback = new UnfollowGroupCallback(frequencyTracker){
                                    @Override
                                    public void success(Result o, Response response){
                                        handleResult((Result) o,response);
                                    }
                                    @Override
                                    public void handleResult(Result result, Response response){
                                        super.handleResult(result, response);

                                        adapter.removeStory(item);
                                    }
                                };
                                // The callback carries the story by name, and the two numbers are
                                // the same for every unfollow.
                                StoryToSendTo story = new StoryToSendTo(storyName, 1, 0);
                                callback.setStory(story);

                                // The request is queued and the dialog is dismissed at once,
                                // without waiting for the server; the row goes away later, in
                                // handleResult.
                                CallbackAdapter.enqueue(
                                        ApiClient.getService().unCreateStory(session.username, session.token, storyName),
                                        callback
                                );

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel, MessageDialogFragment.NoOpClickListener.INSTANCE).build();
        dialog.show(getFragmentManager(), "dialog_UnfollowStory");
    }

    protected void showStoryDialog(StoryStatus storyStatus) {

        StoryPopupDialog dialog = StoryPopupDialog.newInstance(storyStatus,
                session.username, session.token, StoryPopupDialog.TYPE_VIEWER
        );
        dialog.setTargetFragment(this, 0);
        // show commits a fragment transaction, which throws IllegalStateException once the host's
        // state has been saved, and in that case no popup appears.
        try {
            dialog.show(getFragmentManager(), "dialog_story");
        } catch (IllegalStateException e) {
            // The dialog cannot be shown right now; ignored.
        }
    }

    @Override
    public void onEditRequested(StoryStatus storyStatus) {
        //No edit option
    }

    @Override
    public void onRemoveRequested(StoryStatus storyStatus) {
    }
}
