/*
 * Shows a full-screen notification settings dialog with a master switch, a custom-notifications
 * switch and a list of followed stories, each with its own notification toggle. Both switch states
 * are stored in PrefsHelper, keyed by the user's email. They are loaded when the view is created
 * and written back from onCheckedChanged, and the master switch also enables or dims the story
 * list. The list is filled from a followed-stories request whose callback is the fragment itself.
 * Tapping a row flips that story's notification locally and sends the new value to the server, but
 * only while the adapter's enabled flag allows it.
 */
package no.bridadex.gobi.gui.settings.notifications;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.FollowedStoriesResult;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.api.model.StoryStatus;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.adapter.BaseListAdapter;
import no.bridadex.gobi.util.callback.LoggingCallback;
import no.bridadex.gobi.util.sticker.FontManager;

import retrofit.Callback;

import retrofit2.Response;

public class NotificationsFragment extends FullScreenDialogFragment implements
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, Callback<FollowedStoriesResult> {
    private CheckBox notificationsMasterSwitch;
    private CheckBox customNotificationsSwitch;
    private ListView storyList;
    private StoryAdapter storyAdapter;
    private View backButton;
    /**
     * Username and token read from PrefsHelper in onCreateView. Both go into every request here,
     * and the email also keys the stored switch states.
     */
    private String email;
    private String userToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_notifications, container, false);
        notificationsMasterSwitch = (CheckBox) view.findViewById(R.id.checkbox_manage_notifications_master_switch);
        customNotificationsSwitch = (CheckBox) view.findViewById(R.id.checkbox_activate_custome_notifications);
        storyList = (ListView) view.findViewById(R.id.listView_notifications_storys);
        backButton = view.findViewById(R.id.button_manage_notifications_back);

        notificationsMasterSwitch.setOnCheckedChangeListener(this);
        customNotificationsSwitch.setOnCheckedChangeListener(this);

        storyAdapter = new StoryAdapter(getContext(), inflater);
        storyList.setAdapter(storyAdapter);
        storyList.setOnItemClickListener(this);

        // Long presses only show a hint toast and return false, leaving the event unconsumed.
        storyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                Toast.makeText(getContext(), R.string.toast_notification, Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        Typeface typeface = FontManager.INSTANCE.getTypeface(getContext(), "proximanovasoft-regular.otf");
        notificationsMasterSwitch.setTypeface(typeface);
        customNotificationsSwitch.setTypeface(typeface);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // Email and token must be read before loadNotificationSettings and the request below,
        // because both use them.
        email = PrefsHelper.getUsername(getContext());
        userToken = PrefsHelper.getToken(getContext());
        // Runs after the listeners and the adapter are set up. Here setChecked fires
        // onCheckedChanged whenever the stored value differs from the box's current state. That
        // writes the same value back and calls setStoryListEnabled, which needs storyAdapter to
        // already exist.
        loadNotificationSettings();
        CallbackAdapter.enqueue(ApiClient.getService().getFollowedStoriesUpdate(email, userToken), this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Notifications"));
    }

    /**
     * When disabled, dims the list to 0.2 alpha and blocks row toggles; when enabled, restores
     * full opacity and working toggles. Only the adapter's flag changes, so rows stay visible and
     * long presses still show their toast.
     */
    public void setStoryListEnabled(boolean enabled) {
        if (enabled) {
            storyAdapter.setAdapterEnabled(true);
            storyList.setAlpha(1.0f);
        } else {
            storyAdapter.setAdapterEnabled(false);
            storyList.setAlpha(0.2f);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void loadNotificationSettings() {
        // The boolean argument picks which setting is read: true for the master switch, false for
        // custom notifications, matching the setNotifications calls in onCheckedChanged.
        boolean masterEnabled = PrefsHelper.getNotifications(getContext(), email, true);
        boolean customEnabled = PrefsHelper.getNotifications(getContext(), email, false);
        notificationsMasterSwitch.setChecked(masterEnabled);
        customNotificationsSwitch.setChecked(customEnabled);
        if(masterEnabled) {
            setStoryListEnabled(true);
        } else {
            setStoryListEnabled(false);
        }
    }

    public void onStoriesLoaded(FollowedStoriesResult result, Response response) {
        // Items are replaced only when the server reports "success". Any other status leaves the
        // list as it was, which is empty on first load.
        if ("success".equals(result.getStatus())) {
            storyAdapter.setItems(result.getStories());
        }
    }

    @Override
    public void failure(Throwable error) {
        Timber.d("Failure, error: %s", error.getMessage());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Timber.d("OnItem");
        // The tapped row view is passed on so the adapter can update its icon through the view
        // holder stored in the row's tag.
        storyAdapter.toggleNotification(i, view);
    }

    @Override
    public void success(FollowedStoriesResult followedStoriesResult, Response response) {
        onStoriesLoaded(followedStoriesResult, response);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Both switches share this listener, so the source box decides which preference is
        // written. The custom switch only stores its value and leaves the list untouched.
        if (compoundButton == notificationsMasterSwitch) {
            PrefsHelper.setNotifications(getContext(), email, true, isChecked);
            if (isChecked) {
                setStoryListEnabled(true);
            } else {
                setStoryListEnabled(false);
            }
        } else if (compoundButton == customNotificationsSwitch) {
            PrefsHelper.setNotifications(getContext(), email, false, isChecked);

        }
    }

    private static final class StoryViewHolder {
        public final TextView nameView;
        public final View lockView;
        public final ImageButton notificationButton;

        public StoryViewHolder(TextView nameView, View lockView, ImageButton notificationButton) {
            this.nameView = nameView;
            this.lockView = lockView;
            this.notificationButton = notificationButton;
        }
    }

    /**
     * Binds StoryStatus items to rows and handles per-story notification toggles, sending each
     * change to the server with a LoggingCallback.
     */
    private final class StoryAdapter extends BaseListAdapter<StoryStatus> {
        // stories whose notifications are switched off
        private Set<StoryStatus> unnotifiedStories = new HashSet<>(5);

        private final Callback<Result> notificationCallback = new LoggingCallback<>();

        private final Drawable enabledIcon;
        private final Drawable disabledIcon;
        private final Context context;
        /**
         * Gates toggleNotification. It is set only from setStoryListEnabled, which follows the
         * master switch.
         */
        boolean enabled = true;

        public StoryAdapter(Context context, LayoutInflater inflater) {
            super(inflater);
            enabledIcon = context.getResources().getDrawable(R.drawable.icon_notifications_enabled);
            disabledIcon = context.getResources().getDrawable(R.drawable.icon_notifications_disabled);
            this.context = context;
        }

        /**
         * A value of 0 shows the disabled icon at 0.2 alpha. Any other value shows the enabled
         * icon at 0.8 alpha.
         */
        private void setNotificationIcon(ImageButton button, int notification) {
            if (notification == 0) {
                button.setImageDrawable(disabledIcon);
                button.setAlpha(0.2f);
            } else {
                button.setImageDrawable(enabledIcon);
                button.setAlpha(0.8f);
            }
        }


        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            final TextView nameView;
            final View lockView;
            final ImageButton notificationButton;
            // View holder pattern: a new row looks up its child views once and stores them in its
            // tag, and a recycled row takes them back from the tag.
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.list_item_followed_stories, parent, false);
                nameView = (TextView) convertView.findViewById(R.id.textView_list_item_followed_stories_story_name);
                lockView = convertView.findViewById(R.id.view_list_item_followed_stories_lock);
                notificationButton = (ImageButton) convertView.findViewById(R.id.imageButton_list_item_followed_stories_notification);
                convertView.setTag(new StoryViewHolder(nameView, lockView, notificationButton));
            } else {
                final StoryViewHolder holder = (StoryViewHolder) convertView.getTag();
                nameView = holder.nameView;
                lockView = holder.lockView;
                notificationButton = holder.notificationButton;
            }
            // Keeps the image button from taking the tap itself, so the touch reaches the list's
            // onItemClick and toggleNotification.
            notificationButton.setClickable(false);


            //we need to check whether we have checked these before, and
            //then decide their state accordingly.
            final StoryStatus item = getItem(i);
            nameView.setText(item.getStoryDisplayName());
            // Syncs the set with the item each time its row is bound. This lets toggleNotification
            // rely on set membership for any row the user can see and tap.
            if (item.getNotification() == 0) {
                unnotifiedStories.add(item);
            } else {
                unnotifiedStories.remove(item);
            }
            setNotificationIcon(notificationButton, item.getNotification());

            setNotificationIcon(notificationButton, item.getNotification());

            // A story whose activated value is 0 shows the lock view. INVISIBLE rather than GONE
            // keeps the row layout the same either way.
            if (item.getActivated() == 0) {
                lockView.setVisibility(View.VISIBLE);
            } else {
                lockView.setVisibility(View.INVISIBLE);
            }


            return convertView;
        }

        private void toggleNotification(int i, View view) {
            if (enabled) {
                final StoryViewHolder holder = (StoryViewHolder) view.getTag();
                final StoryStatus item = getItem(i);
                final int toggle;
                // Membership in the set means "currently off". For example, a story bound with
                // notification 0 is in the set, so a tap removes it, sets the value to 1, shows
                // the enabled icon and sends 1.
                if (unnotifiedStories.contains(item)) {
                    unnotifiedStories.remove(item);
                    toggle = 1;
                    item.setNotification(1);
                } else {
                    unnotifiedStories.add(item);
                    toggle = 0;
                    item.setNotification(0);
                }

                setNotificationIcon(holder.notificationButton, toggle);

                // The item and its icon are changed before the server answers, and nothing in this
                // method reverts them if the request fails.
                CallbackAdapter.enqueue(
                        ApiClient.getService().editNotification(email, userToken, item.getStoryName(), toggle),
                        notificationCallback);
            }
        }

        private void setAdapterEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
