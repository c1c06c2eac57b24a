/*
 * Shows a full-screen dialog listing the stories returned by a request made with the session's
 * username and token. When the dialog's view is created, the request is sent through
 * CallbackAdapter with this fragment as its callback. A successful reply is split by private type,
 * each part is sorted by pending count, and the result goes into a RecyclerView adapter. Tapping a
 * row opens an OwnedStoryFragment, which reports back through onCountChanged to update or drop
 * that row. Any StoryEntry posted on the main bus while the fragment is started triggers a fresh
 * request. On dismiss, the summed pending count goes to the optional CountListener.
 */
package no.bridadex.gobi.gui.ownedstories;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.VerifiedAdminStory;
import no.bridadex.gobi.api.model.VerifiedAdminStoryResult;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.storage.StoryEntry;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.gui.story2.CreateStoryFragment;
import no.bridadex.gobi.view.CustomFontButton;
import no.bridadex.gobi.view.CustomFontTextView;
import no.bridadex.gobi.view.LetterCircleView;

import retrofit.Callback;

import retrofit2.Response;

/**
 * Callback is used as a raw type, so success receives an Object that has to be cast.
 */
public class OwnedStoriesFragment extends FullScreenDialogFragment
        implements View.OnClickListener, OwnedStoryFragment.StoryChangeListener, Callback {

    /**
     * Package-visible so OwnedStoriesInjector can set it. It must be non-null before onCreateView
     * runs, because screenRatio reads its username and token.
     */
    Credentials session;
    private RecyclerView storyList;
    private StoriesAdapter adapter;
    /**
     * Optional; when it is null, onDismiss skips reporting the count.
     */
    private CountListener listener;
    private View backButton;
    private LinearLayout emptyView;
    private CustomFontButton createButton;

    /**
     * Called from onDismiss with the pending total summed over all group rows.
     */
    public interface CountListener {
        void onCountChanged(int count);
    }

    /**
     * Mutable row model; storyCount is overwritten in place by updateCount. Every instance built
     * in this file has pinned set to false.
     */
    private static class StoryData {
        public int storyCount;
        public boolean pinned;
        public String name, displayName, thumbnailUrl;
        public int followers;
        public boolean requestsToJoin;

        public StoryData(int storyCount, boolean pinned, String name, String displayName, String thumbnailUrl, int followers, boolean requestsToJoin) {
            this.storyCount = storyCount;
            this.pinned = pinned;
            this.name = name;
            this.displayName = displayName;
            this.thumbnailUrl = thumbnailUrl;
            this.followers = followers;
            this.requestsToJoin = requestsToJoin;
        }
    }

    /**
     * The layout id passed to super doubles as the RecyclerView view type, and onCreateViewHolder
     * uses it to pick the holder.
     */
    private static class GroupItem extends ListItem<StoryData> {
        public GroupItem(StoryData data) {
            super(R.layout.list_item_my_uploads_manage_group, data);
        }
    }

    private static class HeaderItem extends ListItem<String> {
        public HeaderItem(String title) {
            super(R.layout.list_item_owned_stories_header, title);
        }
    }

    private static class GroupHolder extends RecyclerView.ViewHolder {

        public CustomFontTextView usernameView;
        public CustomFontTextView pendingView;
        public CustomFontTextView followersView;
        public LetterCircleView newIconView;

        public GroupHolder(View itemView, CustomFontTextView usernameView, CustomFontTextView followersView, CustomFontTextView pendingView, LetterCircleView newIconView) {
            super(itemView);
            this.usernameView = usernameView;
            this.followersView = followersView;
            this.pendingView = pendingView;
            this.newIconView = newIconView;
        }
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {
        CustomFontTextView titleView;
        View separatorView;

        public HeaderHolder(View itemView, CustomFontTextView titleView, View separatorView) {
            super(itemView);
            this.titleView = titleView;
            this.separatorView = separatorView;
        }
    }

    /**
     * Holds one mixed list of header and group items. Each item's layout id is its view type, so
     * getItemViewType, onCreateViewHolder and onBindViewHolder all switch on the same two layout
     * ids.
     */
    private class StoriesAdapter extends RecyclerView.Adapter {

        private LayoutInflater inflater;
        private List<ListItem> items = new ArrayList<>();
        private String headerTitle;

        public StoriesAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            this.headerTitle = OwnedStoriesFragment.this.getString(R.string.fragment_my_uploads_title_manage_public);

        }

        /**
         * Sums storyCount over group rows and skips the header. For example, rows with counts 2, 0
         * and 5 give 7.
         */
        public int getPendingCount() {

            int pendingCountTotal = 0;

            // Iterate through all items
            for (ListItem item : items) {
                if (item instanceof GroupItem) {
                    // Add the pending count from the GroupItem to the total for all admin groups
                    pendingCountTotal += ((StoryData) ((GroupItem) item).getData()).storyCount;
                }
            }

            return pendingCountTotal;
        }

        /**
         * Names match case-insensitively. The loop does not stop at the first hit, so every
         * matching row is updated and redrawn at its current index.
         */
        public void updateCount(String name, int value) {
            for (ListItem item : items) {
                if (item instanceof GroupItem) {
                    GroupItem group = (GroupItem) item;
                    if (((StoryData) group.getData()).name.equalsIgnoreCase(name)) {
                        ((StoryData) group.getData()).storyCount = value;
                        notifyItemChanged(items.indexOf(item));
                    }
                }
            }
        }

        /**
         * Only the first case-insensitive match is removed. The early return is required: after
         * items.remove, the for-each iterator would throw ConcurrentModificationException on its
         * next step.
         */
        public void removeItem(String name) {
            for (ListItem item : items) {
                if (item instanceof GroupItem) {
                    GroupItem group = (GroupItem) item;
                    if (((StoryData) group.getData()).name.equalsIgnoreCase(name)) {
                        int i = items.indexOf(item);
                        items.remove(item);
                        adapter.notifyItemRemoved(i);
                        return;
                    }

                }
            }
        }

        /**
         * Rebuilds the whole list in this order: the header, then the public groups, then the
         * private groups, which get no header of their own. The header is added only when there is
         * at least one public group. For example, two public groups and one private group give
         * [header, p1, p2, q1]. An empty list results when both inputs are empty.
         */
        public void setStories(List<GroupItem> privateGroups, List<GroupItem> publicGroups) {
            items.clear();

            HeaderItem headerItem = new HeaderItem(headerTitle);

            if(publicGroups.size() > 0) {
                items.add(headerItem);
                items.addAll(publicGroups);
            }

            if(privateGroups.size() > 0) {
                items.addAll(privateGroups);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns a layout resource id, not a small index. This is why the view-type checks
            // below compare against R.layout constants.
            return items.get(position).getLayoutId();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only the two ListItem subclasses above exist, and each maps to one of these
            // branches.
            if (viewType == R.layout.list_item_owned_stories_header) {
                View v = inflater.inflate(R.layout.list_item_owned_stories_header, parent, false);
                CustomFontTextView titleView = (CustomFontTextView) v.findViewById(R.id.customFontText_header_owned_stories);
                View separatorView = v.findViewById(R.id.View_listItemOwnedStoriesHeader_separator);
                return new HeaderHolder(v, titleView, separatorView);
            } else if (viewType == R.layout.list_item_my_uploads_manage_group) {
                View v = inflater.inflate(R.layout.list_item_my_uploads_manage_group, parent, false);
                CustomFontTextView usernameView = (CustomFontTextView) v.findViewById(R.id.textView_list_item_my_uploads_manage_group_username);
                CustomFontTextView pendingView = (CustomFontTextView) v.findViewById(R.id.textView_list_item_my_uploads_manage_group_pending);
                CustomFontTextView followersView = (CustomFontTextView) v.findViewById(R.id.textView_list_item_my_uploads_manage_group_followers);
                LetterCircleView newIconView = (LetterCircleView) v.findViewById(R.id.letterCircleView_list_item_my_uploads_manage_group_newIcon);
                return new GroupHolder(v, usernameView, followersView, pendingView, newIconView);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (R.layout.list_item_owned_stories_header == type) {

                HeaderHolder owned = (HeaderHolder) holder;
                HeaderItem item = (HeaderItem) items.get(position);

                owned.titleView.setText(item.getData());
                // setStories only ever inserts the header first, at position 0, so in the lists
                // built here the separator stays hidden.
                owned.separatorView.setVisibility(position != 0 ? View.VISIBLE : View.GONE);

            } else if (type == R.layout.list_item_my_uploads_manage_group) {

                GroupHolder group = (GroupHolder) holder;
                final GroupItem item = (GroupItem) items.get(position);
                // Pending count drives the plural text, the badge number and whether both are
                // visible.
                int pending = ((StoryData)item.getData()).storyCount;

                group.followersView.setText(String.format(Locale.getDefault(), "%d", ((StoryData)item.getData()).followers));
                group.usernameView.setText(item.getData().displayName);
                group.itemView.setActivated(item.getData().requestsToJoin);

                if(item.getData().requestsToJoin) {
                    // The count is passed twice: once to choose the plural form and once as the
                    // format argument shown in the text.
                    String pendingApproveText = OwnedStoriesFragment.this.getResources().getQuantityString(R.plurals.list_item_my_uploads_manage_group_requests_to_join, pending, pending);
                    group.pendingView.setText(pendingApproveText);
                } else {
                    String pendingApproveText = OwnedStoriesFragment.this.getResources().getQuantityString(R.plurals.list_item_my_uploads_manage_group_pending_approve, pending, pending);
                    group.pendingView.setText(pendingApproveText);
                }


                // With no pending items, both the count text and the badge are hidden, so only the
                // name and follower count show.
                if (pending == 0) {
                    group.newIconView.setVisibility(View.GONE);
                    group.pendingView.setVisibility(View.GONE);
                } else {
                    group.pendingView.setVisibility(View.VISIBLE);
                    group.newIconView.setVisibility(View.VISIBLE);
                    group.newIconView.setText(String.format(Locale.getDefault(), "%d", pending));
                }

                // The listener captures this row's item at bind time. When the holder is rebound
                // to another position, the listener is replaced.
                group.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showGroupDialog(item.getData().name, item.getData().displayName, item.getData().thumbnailUrl, item.getData().requestsToJoin);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public static OwnedStoriesFragment newInstance() {
        return new OwnedStoriesFragment();
    }

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach, so injected fields are set before the rest of the
        // attach lifecycle.
        dagger.android.support.AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_owned_stories, container, false);

        backButton = root.findViewById(R.id.button_owned_stories_back);
        storyList = (RecyclerView) root.findViewById(R.id.recyclerView_owned_stories);
        emptyView = (LinearLayout) root.findViewById(R.id.linearLayout_admin_stories_no_stories_message);
        createButton = (CustomFontButton) root.findViewById(R.id.customFontButton_administrate_stories_create_button);

        backButton.setOnClickListener(this);
        createButton.setOnClickListener(this);

        // The adapter must exist before screenRatio sends the request, because the reply handler
        // calls adapter.setStories.
        adapter = new StoriesAdapter(inflater);
        storyList.setAdapter(adapter);

        // Use a linear layout manager
        storyList.setLayoutManager(new LinearLayoutManager(getContext()));

        // A new request is sent every time the view is created.
        screenRatio();

        return root;
    }

    private void screenRatio() {
        // The reply comes back to success or failure on this fragment. A null session throws here
        // when its fields are read.
        CallbackAdapter.enqueue(ApiClient.getService().getAdminMetaUpdate(session.username, session.token), OwnedStoriesFragment.this);
    }

    public void setListener(CountListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            dismissAllowingStateLoss();
        } else if (v == createButton) {
            CreateStoryFragment createStoryFragment = CreateStoryFragment.newInstance(1, "");
            createStoryFragment.show(getFragmentManager(), "Create Story fragment");
            // The new dialog is shown through getFragmentManager while this fragment is still
            // attached, and only then is this one dismissed. dismissAllowingStateLoss avoids the
            // exception that a plain dismiss throws after the state is saved.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
            // Reports the total before super.onDismiss, while the adapter still holds the latest
            // counts.
            listener.onCountChanged(adapter.getPendingCount());
        }

        super.onDismiss(dialog);
    }

    @Override
    public void success(Object o, Response response) {
        // The raw Callback delivers an untyped object, which is cast to the expected result type.
        VerifiedAdminStoryResult converted = (VerifiedAdminStoryResult) o;
        onStoriesLoaded(converted, response);

    }

    @Override
    public void failure(Throwable t) {
        // Only logs the error; the list and the empty view keep whatever they showed before.
        Timber.e(t, "Failed to get groups the user is admin for");
    }

    public void onStoriesLoaded(VerifiedAdminStoryResult response, Response response2) {
        // The literal is the receiver, so a null status simply fails the check. Any status other
        // than success, in any letter case, leaves the screen unchanged.
        if (
                "success".equalsIgnoreCase(response.getStatus())
                ) {

            List<GroupItem> privateGroups = new ArrayList<>();
            List<GroupItem> publicGroups = new ArrayList<>();
            List<VerifiedAdminStory> stories = response.getData().getStories();
            for (VerifiedAdminStory story : stories) {

                // A private type of 1 puts the story in privateGroups and marks the row as
                // requests-to-join. Every other value goes to publicGroups.
                boolean isRequestsToJoinStory = story.getPrivateType() == 1;


                GroupItem item = new GroupItem(
                        new StoryData(
                                story.getElementCount(),
                                false,
                                story.getName(),
                                story.getStoryDisplayName(),
                                story.getThumbnail(),
                                story.getFollowers(),
                                isRequestsToJoinStory
                        ));

                if(isRequestsToJoinStory) {
                    privateGroups.add(item);
                } else {
                    publicGroups.add(item);
                }
            }

            // Sorts descending by pending count. For example, counts 1, 4 and 2 come out as 4, 2,
            // 1. Each list is sorted separately, so private rows always stay after public ones.
            Comparator<GroupItem> sortDesc = new Comparator<GroupItem>() {
                @Override
                public int compare(GroupItem i1, GroupItem i2) {
                    return ((StoryData)i2.getData()).storyCount - ((StoryData)i1.getData()).storyCount;
                }
            };

            Collections.sort(privateGroups, sortDesc);
            Collections.sort(publicGroups, sortDesc);

            // The empty view below is shown or hidden here on every load.
            adapter.setStories(privateGroups, publicGroups);

            // Show the empty view if no stories to display
            emptyView.setVisibility(stories.size() <= 0 ? View.VISIBLE : View.GONE);

        }
    }

    @Override
    public void onCountChanged(int count, String storyName) {
        // The child dialog sends -1 to have the row removed. Any other value becomes the row's new
        // pending count.
        if (count == -1) {
            adapter.removeItem(storyName);
        } else {
            adapter.updateCount(storyName, count);
        }
    }

    void showGroupDialog(String name, String displayName, String thumbnailUrl, boolean requestsToJoin) {
        // Story type: 1 for requests-to-join stories, 3 otherwise
        OwnedStoryFragment storyFragment = OwnedStoryFragment.newInstance(name, displayName, thumbnailUrl, requestsToJoin ? 1 : 3);
        // Registering this fragment routes count changes made in the child dialog back to
        // onCountChanged.
        storyFragment.setStoryChangeListener(this);
        storyFragment.show(getFragmentManager(), "ownedStoryFragment");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on the main bus here and unregistered in onStop(), so onStoryUpdated only fires
        // between these two calls.
        BusProvider.getMainBus().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, so no bus event reaches the fragment after it stops.
        BusProvider.getMainBus().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onStoryUpdated(StoryEntry entry) {
        // Any StoryEntry refetches the whole list, which setStories then rebuilds from scratch.
        screenRatio();
    }
}
