/*
 * Shows a full-screen dialog that lists the admins of one story under a header row and lets the
 * user remove any admin other than themselves. newInstance stores the story name and display name
 * as arguments, and onCreate reads them back. onCreateView builds the list and calls isTallScreen
 * to fetch the admins with the credentials in the story field, which AdminStoryHelper.setStory
 * must fill before the view is created. A successful fetch replaces the adapter's list. A removal
 * goes through a confirmation dialog and a removeAdmin call, then a fresh fetch when the server
 * reports success.
 */
package no.bridadex.gobi.gui.ownedstories;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import dagger.android.support.AndroidSupportInjection;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.GetAllAdminsResult;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.view.CustomFontTextView;
import no.bridadex.gobi.view.LetterCircleView;

import timber.log.Timber;

import retrofit.Callback;

import retrofit2.Response;

public class ManageAdminsFragment extends FullScreenDialogFragment implements View.OnClickListener
{
    private AdminsAdapter adapter;
    private RecyclerView recyclerView;
    private CustomFontTextView titleView;
    private View backButton;

    /**
     * Set from outside through AdminStoryHelper.setStory. Its username and token go with every API
     * call here, and its username also hides the remove button on the user's own row.
     */
    Credentials story;
    String storyName;
    String storyDisplayName;
    /**
     * Application context, used for the failure toast in confirmRemove.
     */
    Context context;

    /**
     * These argument keys must match the ones read back in onCreate(Bundle).
     */
    public static ManageAdminsFragment newInstance(String storyName, String storyDisplayName) {
        final ManageAdminsFragment f = new ManageAdminsFragment();
        Bundle args = new Bundle();
        args.putString("storyname", storyName);
        args.putString("story_display_name", storyDisplayName);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach, the order Dagger's Android support expects. The
        // application context stays valid after this fragment detaches, so a removal that fails
        // late can still show its toast.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments, both names stay null.
        if(getArguments() != null)
        {
            storyName = getArguments().getString("storyname");
            storyDisplayName = getArguments().getString("story_display_name");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_manage_admin_for_your_story, container, false);
        this.backButton = v.findViewById(R.id.button_fragment_manage_admin_back);
        this.titleView = v.findViewById(R.id.textView_fragment_manage_admin_title);
        this.backButton.setOnClickListener(this);
        titleView.setText(storyDisplayName);

        this.recyclerView = v.findViewById(R.id.recyclerView_fragment_manage_admin);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(llm);
        this.adapter = new AdminsAdapter(inflater);
        this.recyclerView.setAdapter(this.adapter);

        // The fetch starts every time the view is created, so a recreated view reloads the list.
        isTallScreen();

        return v;
    }

    void isTallScreen()
    {
        // On success the server's list becomes the adapter's data as it is; on failure the list
        // keeps its old contents and only a log line is written.
        Callback<GetAllAdminsResult> isTall = new Callback<GetAllAdminsResult>() {
            @Override
            public void success(GetAllAdminsResult allAdminsResult, Response response) {
                List<String> listOfAdmins = allAdminsResult.getUsers();
                adapter.setAdmins(listOfAdmins);

                Timber.d("listSize: %s", listOfAdmins.size());

            }

            @Override
            public void failure(Throwable exception) {
                Timber.e(exception, "Failed to get all admins for story %s", storyName);
            }
        };
        // Sends the user's credentials and the story name, handing the call and the callback above
        // to CallbackAdapter.enqueue.
        CallbackAdapter.enqueue(ApiClient.getService().getAllAdminsForStory(story.username, story.token, storyName), isTall);
    }

    @Override
    public void onClick(View v) {
        if (v == this.backButton)
        {
            // This variant still dismisses after the activity has saved its state, where dismiss()
            // would throw.
            dismissAllowingStateLoss();
        }
    }

    /**
     * Position 0 is the header, and positions 1 to n show admins[position - 1]. With three admins,
     * getItemCount is 4 and position 2 shows admins.get(1).
     */
    private class AdminsAdapter extends RecyclerView.Adapter
    {
        /**
         * Starts empty, so only the header shows until the first fetch returns.
         */
        List<String> admins = new ArrayList<>();
        private LayoutInflater inflater;
        private final int VIEW_TYPE_HEADER = 0;
        private final int VIEW_TYPE_ADITEM = 1;

        public AdminsAdapter(final LayoutInflater inflater)
        {
            this.inflater = inflater;
        }

        /**
         * Asks for confirmation before removing admin. The positive button sends removeAdmin and
         * dismisses the dialog at once, without waiting for the reply. A reply with isSuccess()
         * true refetches the whole list, a reply without it changes nothing, and a failed call
         * logs the error and shows a toast.
         */
        void confirmRemove(final String admin)
        {
            new MessageDialogFragment.Builder()
                .setTitleRes(R.string.dialog_delete_admin_title)
                .setMessage(getResources().getString(R.string.dialog_delete_admin, admin))
                .setPositiveButton(R.string.dialog_admin_delete_remove, new MessageDialogFragment.ClickListener() {
                    @Override
                    public void onClick(final MessageDialogFragment dialog, final int which) {

                        Callback<Result> itDone = new Callback<Result>() {
                            @Override
                            public void success(Result result, Response response) {
                                if(result.isSuccess())
                                {
                                    isTallScreen();
                                }
                            }

                            @Override
                            public void failure(Throwable exception) {
                                Timber.e(exception, "Failed to delete %s", admin);
                                Toast.makeText(context, String.format("Failed to remove %s as admin", admin), Toast.LENGTH_SHORT).show();
                            }
                        };
                        CallbackAdapter.enqueue(ApiClient.getService().removeAdmin(story.username, story.token, storyName, admin), itDone);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, MessageDialogFragment.NoOpClickListener.INSTANCE)
                .build()
                .show(getFragmentManager(), "dialog_unfollow");
        }

        public void setAdmins(List<String> newAdmins)
        {
            // Keeps the given list itself rather than a copy, and rebinds every row.
            admins = newAdmins;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v;
            if(viewType == VIEW_TYPE_HEADER)
            {
                v = inflater.inflate(R.layout.list_item_manage_admin_header, parent, false);
                return new HeaderViewHolder(v);
            }
            else if(viewType == VIEW_TYPE_ADITEM)
            {
                v = inflater.inflate(R.layout.list_item_manage_group_users_members, parent, false);
                // The views are looked up once here and kept in the holder, so binding does not
                // search the layout again.
                final CustomFontTextView nameView = v.findViewById(R.id.textView_list_item_manage_group_users_members_name);
                final ImageButton removeButton = v.findViewById(R.id.imageButton_list_item_manage_group_users_members_kick);
                final LetterCircleView letterCircleView = v.findViewById(R.id.letterCircleView_list_item_admin_your_stories);
                return new AdminViewHolder(v, nameView, removeButton, letterCircleView);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            // List length must be offset by 1 because of the header!

            if(getItemViewType(position) == VIEW_TYPE_HEADER)
            {
                return;
            }
            else if(getItemViewType(position) == VIEW_TYPE_ADITEM)
            {
                final AdminViewHolder holder = ((AdminViewHolder) viewHolder);
                final String admin = admins.get(position - 1);
                holder.nameView.setText(admin);
                holder.circleView.setCircleText(admin);
                // TextUtils.equals treats two nulls as equal. Both branches set visibility because
                // holders are recycled, and a holder last bound to the user's own row would
                // otherwise keep its button hidden.
                if (!TextUtils.equals(story.username, admin)) {
                    holder.removeButton.setVisibility(View.VISIBLE);
                    // The click handler reads holder.getAdapterPosition() when clicked, minus one for the header,
                    // instead of capturing position at bind time.
                    holder.removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final int adapterPosition = holder.getAdapterPosition();
                            // NO_POSITION means the row is being removed or the data changed since
                            // the last layout, as after setAdmins; the click is then dropped.
                            if (adapterPosition == RecyclerView.NO_POSITION) return;
                            confirmRemove(admins.get(adapterPosition - 1));
                        }
                    });
                }
                else
                {
                    holder.removeButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount()
        {
            // One more than admins because of the headerview
            return this.admins.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {

            // Only the first row is a header, whatever the list size, so an empty list still gives
            // one header row.
            if(position == 0)
            {
                return VIEW_TYPE_HEADER;
            }
            return VIEW_TYPE_ADITEM;
        }
    }

    private class AdminViewHolder extends RecyclerView.ViewHolder
    {
        public CustomFontTextView nameView;
        public ImageButton removeButton;
        public LetterCircleView circleView;

        public AdminViewHolder(final View v,
                               final CustomFontTextView nameView,
                               final ImageButton removeButton,
                               final LetterCircleView circleView)

        {
            super(v);
            this.nameView = nameView;
            this.removeButton = removeButton;
            this.circleView = circleView;
        }
    }

    /**
     * Holds no views of its own, since onBindViewHolder returns early for the header and never
     * binds it.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        public HeaderViewHolder(View v)
        {
            super(v);
        }
    }
}
