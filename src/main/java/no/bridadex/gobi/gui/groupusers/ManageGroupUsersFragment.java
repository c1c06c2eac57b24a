/*
 * Shows a group's members and pending join requesters in one scrolling list, and lets the user
 * accept or deny requests and, when the server reports admin rights, remove members. onViewCreated
 * wires up the list and starts a load. The fragment is itself the callback for that load, so
 * success feeds showMembers, which rebuilds the adapter's two lists, and failure only stops the
 * spinner. Accept, deny and remove change the adapter at once and then send the request with
 * resultCallback, which reloads the whole list when the server reports success. Swipe-to-refresh
 * reloads the same way, and every request carries the username, token and group name read in
 * onCreate.
 */
package no.bridadex.gobi.gui.groupusers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.GroupMember;
import no.bridadex.gobi.api.model.MembersAndRequestersInGroupData;
import no.bridadex.gobi.api.model.MembersAndRequestersInGroupResult;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.gui.main.uploads.ItemClickListener;
import no.bridadex.gobi.gui.main.uploads.ItemConsumer;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.callback.LoggingCallback;
import no.bridadex.gobi.view.LetterCircleView;

import timber.log.Timber;

import retrofit.Callback;

import retrofit2.Response;

public class ManageGroupUsersFragment extends FullScreenDialogFragment
        implements SwipeRefreshLayout.OnRefreshListener, Callback<MembersAndRequestersInGroupResult> {

    /**
     * Static so the static nested MembersAdapter can read it when binding member rows. Every
     * instance shares it, and onCreate() overwrites it.
     */
    private static String username;
    /**
     * Assigned in onViewCreated after the click consumers are built. The consumers read this field
     * only when clicked, so they see the adapter.
     */
    private MembersAdapter adapter;
    /**
     * Read from preferences in onCreate and sent with the username on every API call.
     */
    private String accessToken;
    /**
     * Identifies the group in all four requests; stays null if the fragment was built without
     * arguments.
     */
    private String groupName;
    /**
     * Used only as the title text.
     */
    private String storyDisplayName;
    /**
     * Its spinner is switched on by each load and off again by showMembers or failure.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Shared by accept, deny and remove. Only success is handled here: when the server reports
     * success, the full list is fetched again, so the server's lists replace the locally edited
     * ones. Otherwise nothing reloads and the local edit stays on screen.
     */
    private final LoggingCallback<Result> resultCallback =
            new LoggingCallback<Result>() {
        @Override
        public void success(Result result, Response response) {
            if (result.isSuccess()) {
                screenRatio();
            }
        }
    };

    /**
     * Retrofit callback for the list load started in screenRatio; it hands the result straight to
     * showMembers.
     */
    @Override
    public void success(MembersAndRequestersInGroupResult membersAndRequestersInGroupResult, Response response) {
        showMembers(membersAndRequestersInGroupResult, response);
    }

    /**
     * Row data: a username plus whether it came from the requesters list. Every lookup in the
     * adapter matches items by username, not by identity.
     */
    private static final class MemberItem {

        public final String username;
        public final boolean requester;

        public MemberItem(String username, boolean isRequester) {
            this.username = username;
            this.requester = isRequester;
        }
    }

    /**
     * Flat row layout: position 0 is the requests header, 1..P are the P pending requests, P+1 is
     * the members header, then the M members follow. With P=2 and M=3 there are 7 rows: header 0,
     * requests 1 and 2, header 3, members 4 to 6.
     */
    private static class MembersAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements ItemClickListener.ItemProvider {

        // Layout resources double as view types
        private static int headerViewType = R.layout.list_item_story_header;
        private static int requestViewType = R.layout.list_item_manage_group_users_request;
        private static int memberViewType = R.layout.list_item_manage_group_users_members;

        /**
         * Controls the kick-button visibility. showMembers sets it before the lists, so the
         * notifyDataSetChanged calls that follow rebind every row with the new value.
         */
        private boolean isAdmin;
        /**
         * Height of the header text, taken from its inflated layout params so that a header shrunk
         * to zero can be restored. It stays 0 until a header holder has been created.
         */
        private int headerHeight;
        /**
         * Both lists start empty, so before the first load getItemCount is 2, just the two
         * headers.
         */
        private List<MemberItem> pendingRequests = new ArrayList<>(0);
        private List<MemberItem> members = new ArrayList<>(0);

        /**
         * Run by the row buttons; each receives the MemberItem of the clicked row.
         */
        private final ItemConsumer<MemberItem> onAcceptClicked;
        private final ItemConsumer<MemberItem> onDenyClicked;
        private final ItemConsumer<MemberItem> onKickClicked;
        private final LayoutInflater inflater;

        /**
         * Item lookup used by the ItemClickListener on each button; it returns null for header
         * positions.
         */
        @Override
        public Object getItemAt(int i) {
            return getMember(i);
        }

        @Override
        public int getItemCount() {
            // The +2 counts the two header rows, which are present even when a section is empty.
            return pendingRequests.size() + 2 + members.size();
        }

        public MembersAdapter(
                ItemConsumer<MemberItem> onAcceptClicked,
                ItemConsumer<MemberItem> onDenyClicked,
                ItemConsumer<MemberItem> onKickClicked,
                LayoutInflater inflater) {
            this.onAcceptClicked = onAcceptClicked;
            this.onDenyClicked = onDenyClicked;
            this.onKickClicked = onKickClicked;
            this.inflater = inflater;
        }

        /**
         * Keeps the given list itself rather than a copy, so later accept and deny calls remove
         * entries from that same list.
         */
        public void setPendingRequests(List<MemberItem> list) {
            pendingRequests = list;
            notifyDataSetChanged();
        }

        public void setMembers(List<MemberItem> members) {
            this.members = members;
            notifyDataSetChanged();
        }

        /**
         * Moves the first request with a matching username to the top of the members list. If no
         * request matches, nothing changes.
         */
        public void acceptRequest(MemberItem item) {
            // Remove the item from the list of pending requests
            int i = 0;
            for (; i < pendingRequests.size(); i++) {
                MemberItem requestItem = pendingRequests.get(i);
                if (requestItem.username.equals(item.username)) {
                    break;
                }
            }
            // The loop reached the end without finding a match.
            if (i >= pendingRequests.size()) {
                return;
            }
            pendingRequests.remove(i);

            // Add the item to the top of the list of members
            members.add(0, new MemberItem(item.username, false));

            // Update UI
            notifyItemMoved(i + 1, pendingRequests.size() + 2);
        }

        /**
         * Removes the first member whose username matches and reports its adapter position P+2+i.
         * It does nothing if no member matches.
         */
        public void removeMember(MemberItem item) {
            for (int i = 0; i < members.size(); i++) {
                MemberItem memberItem = members.get(i);
                if (memberItem.username.equals(item.username)) {
                    members.remove(i);
                    notifyItemRemoved(pendingRequests.size() + 2 + i);
                    break;
                }
            }
        }

        /**
         * Drops the first request with a matching username; its row is i+1 because the header sits
         * at 0.
         */
        public void denyRequest(MemberItem item) {
            List<MemberItem> list = pendingRequests;
            for (int i = 0; i < list.size(); i++) {
                MemberItem requestItem = list.get(i);
                if (requestItem.username.equals(item.username)) {
                    list.remove(i);
                    notifyItemRemoved(i + 1);
                    break;
                }
            }
        }

        /**
         * Does not notify by itself; rows pick up the flag on their next bind.
         */
        public void setAdmin(boolean admin) {
            this.isAdmin = admin;
        }

        /**
         * Maps an adapter position to an item and returns null for either header. Example with
         * P=2: position 5 becomes 5-2-2=1, so members[1] is returned. A position past the end
         * throws from List.get.
         */
        public MemberItem getMember(int position) {
            if (position == 0 || position == pendingRequests.size() + 1) {
                return null;
            }

            if (position <= pendingRequests.size()) {
                return pendingRequests.get(position - 1);
            }

            position = position - 2 - pendingRequests.size();
            return members.get(position);
        }

        /**
         * Uses the same section boundaries as getMember. It returns layout resource ids, which
         * onCreateViewHolder inflates directly.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0 || position == pendingRequests.size() + 1) {
                return headerViewType;
            }

            if (position > 0 && position <= pendingRequests.size()) {
                return requestViewType;
            }
            return memberViewType;
        }

        /**
         * Looks up each row's child views once and wires its buttons. Each ItemClickListener gets
         * the adapter as its item provider, so a click is resolved to the item through getItemAt.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(viewType, parent, false);

            if (viewType == headerViewType) {
                TextView headerView = (TextView) view.findViewById(R.id.textView_listItemGroupsHeader_header);
                // Remembers the layout height so onBindViewHolder can restore a header that was
                // shrunk to zero.
                headerHeight = headerView.getLayoutParams().height;
                return new HeaderViewHolder(
                        view, headerView);
            } else if (viewType == requestViewType) {
                TextView name = (TextView) view.findViewById(R.id.textView_list_item_manage_group_request_members_name);
                ImageButton accept = (ImageButton) view.findViewById(R.id.imageButton_list_item_manage_group_users_request_accept);
                ImageButton deny = (ImageButton) view.findViewById(R.id.imageButton_list_item_manage_group_users_request_deny);

                // The deny button goes into the kick slot of the MemberViewHolder base, so
                // nameText and kickButton are shared fields for both row kinds.
                RequestViewHolder holder = new RequestViewHolder(
                        view,
                        name,
                        deny,
                        accept);

                accept.setOnClickListener(new ItemClickListener<>(holder, onAcceptClicked, this));
                deny.setOnClickListener(new ItemClickListener<>(holder, onDenyClicked, this));

                return holder;
            } else if (viewType == memberViewType) {
                TextView name = (TextView) view.findViewById(R.id.textView_list_item_manage_group_users_members_name);
                ImageButton kick = (ImageButton) view.findViewById(R.id.imageButton_list_item_manage_group_users_members_kick);
                LetterCircleView letterCircleView = (LetterCircleView) view.findViewById(R.id.letterCircleView_list_item_admin_your_stories);

                // Sets only the initial visibility; onBindViewHolder sets it again for each bound
                // row.
                if (!isAdmin) {
                    kick.setVisibility(View.GONE);
                } else {
                    kick.setVisibility(View.VISIBLE);
                }

                MemberViewHolder holder = new MemberViewHolder(
                        view,
                        name,
                        kick,
                        letterCircleView);
                kick.setOnClickListener(new ItemClickListener<>(holder, onKickClicked, this));
                return holder;
            }

            return null;
        }

        /**
         * Recomputes the view type from the position to decide what to fill. Holders are reused,
         * so every branch sets visibility and height explicitly instead of relying on earlier
         * state.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            int viewType = getItemViewType(i);

            if (viewType == headerViewType) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
                if (i == 0) {
                    headerViewHolder.headerText.setText(R.string.list_item_groups_header_pending_requests);
                    if (pendingRequests.size() == 0) {
                        // The requests header always occupies position 0. With no requests it is
                        // shrunk to zero height and hidden rather than removed.
                        headerViewHolder.headerText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
                        headerViewHolder.headerText.setVisibility(View.GONE);
                    } else {
                        // Restores the height saved at creation, since a reused holder may have
                        // been shrunk to zero.
                        headerViewHolder.headerText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerHeight));
                        headerViewHolder.headerText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The members header is shown even when there are no members.
                    headerViewHolder.headerText.setText(R.string.list_item_groups_header_all_members);
                    headerViewHolder.headerText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerHeight));
                    headerViewHolder.headerText.setVisibility(View.VISIBLE);
                }
            } else if (viewType == requestViewType) {
                MemberItem memberItem = getMember(i);
                RequestViewHolder holder = (RequestViewHolder) viewHolder;
                holder.nameText.setText(memberItem.username);
            } else if (viewType == memberViewType) {
                MemberItem memberItem = getMember(i);
                MemberViewHolder holder = (MemberViewHolder) viewHolder;

                // Compares the row with the static username of the signed-in user;
                // TextUtils.equals also handles null.
                if (TextUtils.equals(memberItem.username, username)) {
                    // Don't show the button for kicking the own user
                    holder.kickButton.setVisibility(View.GONE);
                } else {
                    holder.kickButton.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
                }

                holder.nameText.setText(memberItem.username);
                holder.letterCircle.setCircleText(memberItem.username);
            }
        }

        private static class HeaderViewHolder extends RecyclerView.ViewHolder {

            public final TextView headerText;

            public HeaderViewHolder(View itemView, TextView headerText) {
                super(itemView);

                this.headerText = headerText;
            }
        }

        /**
         * Its kickButton field holds the deny button and letterCircle is null. onBindViewHolder
         * sets only nameText for these rows.
         */
        private static class RequestViewHolder extends MemberViewHolder {

            public final ImageButton acceptButton;

            public RequestViewHolder(View view, TextView nameText, ImageButton denyButton, ImageButton acceptButton) {
                super(view, nameText, denyButton, null); // Request items have no letter circle
                this.acceptButton = acceptButton;
            }
        }

        private static class MemberViewHolder extends RecyclerView.ViewHolder {

            public final TextView nameText;
            public final ImageButton kickButton;
            public final LetterCircleView letterCircle;

            public MemberViewHolder(View view, TextView nameText, ImageButton kickButton, LetterCircleView letterCircle) {
                super(view);
                this.nameText = nameText;
                this.kickButton = kickButton;
                this.letterCircle = letterCircle;
            }
        }
    }

    /**
     * The argument keys must match the ones read back in onCreate().
     */
    public static ManageGroupUsersFragment newInstance(String groupName, String storyDisplayName) {
        ManageGroupUsersFragment fragment = new ManageGroupUsersFragment();
        Bundle args = new Bundle();
        args.putString("groupName", groupName);
        args.putString("storyDisplayName", storyDisplayName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments, groupName and storyDisplayName stay null. The username read here
     * overwrites the shared static field for every instance.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupName = args.getString("groupName");
            storyDisplayName = args.getString("storyDisplayName");
        }
        Context ctx = getContext();
        username = PrefsHelper.getUsername(ctx);
        accessToken = PrefsHelper.getToken(ctx);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_group_users, container, false);
    }

    /**
     * Order matters: refreshLayout and adapter are assigned before screenRatio runs at the end,
     * because the load switches on the spinner and its callback fills the adapter.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_fragment_manage_group_users);
        TextView titleView = (TextView) view.findViewById(R.id.textView_fragment_manage_group_users_title);
        ImageButton imageButtonShare = (ImageButton) view.findViewById(R.id.imageButton_fragment_manage_group_users_share);
        View backButton = view.findViewById(R.id.button_fragment_manage_group_users_back);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_fragment_manage_group_users_refresh);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        titleView.setText(storyDisplayName);

        // 1 is LinearLayoutManager's vertical orientation, and false means the layout is not
        // reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), 1, false));
        // Updates the list at once, then sends the accept; resultCallback fetches the list again
        // on success.
        ItemConsumer<MemberItem> acceptConsumer = new ItemConsumer<MemberItem>() {
            @Override public void accept(MemberItem item) {
                adapter.acceptRequest(item);
                CallbackAdapter.enqueue(
                        ApiClient.getService().acceptPersonToStory(username, accessToken, groupName, item.username),
                        resultCallback);
            }
        };
        // Removes the row at once, then tells the server to delete the request.
        ItemConsumer<MemberItem> denyConsumer = new ItemConsumer<MemberItem>() {
            @Override public void accept(MemberItem item) {
                adapter.denyRequest(item);
                CallbackAdapter.enqueue(
                        ApiClient.getService().deleteRequester(username, accessToken, groupName, item.username),
                        resultCallback);
            }
        };
        // Removal is confirmed first, in a dialog tagged with the username. Only the positive
        // button removes the row, sends the request and closes the dialog; cancel does nothing.
        ItemConsumer<MemberItem> kickConsumer = new ItemConsumer<MemberItem>() {
            @Override public void accept(final MemberItem item) {
                MessageDialogFragment messageDialogFragment = new MessageDialogFragment.Builder()
                        .setTitleRes(R.string.dialog_manage_group_users_fragment_title_delete_user)
                        .setMessage(getString(R.string.dialog_manage_group_users_fragment_text_delete_user, item.username))
                        .setNegativeButton(R.string.dialog_cancel, MessageDialogFragment.NoOpClickListener.INSTANCE)
                        .setPositiveButton(R.string.dialog_manage_group_users_fragment_button_delete_user, new MessageDialogFragment.ClickListener() {
                            @Override
                            public void onClick(MessageDialogFragment dialog, int which) {
                                adapter.removeMember(item);
                                CallbackAdapter.enqueue(
                                        ApiClient.getService().removeUserFromStory(username, accessToken, groupName, item.username),
                                        resultCallback);
                                dialog.dismissAllowingStateLoss();
                            }
                        })
                        .build();
                messageDialogFragment.show(getFragmentManager(), "delete_" + item.username);
            }
        };
        // The adapter inflates every row with an inflater built from this fragment's context.
        adapter = new MembersAdapter(acceptConsumer, denyConsumer, kickConsumer, LayoutInflater.from(getContext()));
        recyclerView.setAdapter(adapter);

        refreshLayout.setColorSchemeResources(R.color.gobicore_darkGobiBlue, R.color.gobicore_darkGobiGreen);
        // Pull-to-refresh calls onRefresh, which reloads through screenRatio.
        refreshLayout.setOnRefreshListener(this);

        screenRatio();
    }

    /**
     * Starts a full reload: it shows the spinner, then fetches members and requesters with this
     * fragment as the callback. It runs when the view opens, on refresh and after each accept,
     * deny or remove that the server reports as successful.
     */
    private void screenRatio() {
        refreshLayout.setRefreshing(true);

        CallbackAdapter.enqueue(ApiClient.getService()
                .getMembersAndRequesters(username, accessToken, groupName), this);
    }

    /**
     * Stops the spinner whatever the status. Only a status of exactly "success" updates the list;
     * any other status leaves the current rows unchanged.
     */
    public void showMembers(MembersAndRequestersInGroupResult result, Response response) {
        refreshLayout.setRefreshing(false);
        if ("success".equals(result.getStatus())) {
            MembersAndRequestersInGroupData data = result.getData();
            // Admin rights come as an integer, and only 1 counts as admin.
            if (data.getAdmin() == 1) {
                adapter.setAdmin(true);
            } else {
                adapter.setAdmin(false);
            }
            List<GroupMember> requesterItems = data.getRequesters();
            List<GroupMember> userItems = data.getUsers();
            Timber.d("user size: %s", userItems.size());
            List<MemberItem> members = new ArrayList<>(userItems.size());
            for (GroupMember userItem: userItems) {
                members.add(new MemberItem(userItem.getUsername(), false));
            }
            List<MemberItem> memberRequests = new ArrayList<>(requesterItems.size());
            for (GroupMember requesterItem: requesterItems) {
                memberRequests.add(new MemberItem(requesterItem.getUsername(), true));
            }
            // Both setters call notifyDataSetChanged, so the whole list is rebound using the admin
            // flag set just above.
            adapter.setMembers(members);
            adapter.setPendingRequests(memberRequests);
        }
    }

    /**
     * Stops the spinner and logs the error; the rows already shown stay as they are.
     */
    @Override
    public void failure(Throwable t) {
        refreshLayout.setRefreshing(false);
        Timber.e(t, "Failed to get members and requesters for story %s for user %s", groupName, username);
    }

    @Override
    public void onRefresh() {
        screenRatio();
    }
}
