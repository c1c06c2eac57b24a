/*
 * Full-screen settings screen whose buttons open child dialogs, add a story by name, open an about
 * page or log the user out. onClick maps the clicked view to a child FullScreenDialogFragment and
 * a tag, or handles the action itself, and onDismissed re-posts the screen view when a child
 * closes. Credentials come from two places: userId and authToken from PrefsHelper for logout, and
 * the injected session for adding a story. Adding a story runs through AddStoryCallback, which
 * shows progress, then shows a toast with the outcome and posts a CacheEntry on success.
 */
package no.bridadex.gobi.gui.main.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.storage.CacheEntry;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.gui.login.activity.LoginActivity;
import no.bridadex.gobi.gui.ownedstories.OwnedStoriesFragment;
import no.bridadex.gobi.gui.settings.account.AccountSettingsFragment;
import no.bridadex.gobi.gui.settings.account.MyUploadsFragment;
import no.bridadex.gobi.gui.settings.feedback.FeedbackFragment;
import no.bridadex.gobi.gui.settings.legal.LegalFragment;
import no.bridadex.gobi.gui.settings.notifications.NotificationsFragment;
import no.bridadex.gobi.gui.settings.stories.ManageStoriesFragment;
import no.bridadex.gobi.gui.settings.viewonly.ViewOnlyFragment;
import no.bridadex.gobi.manager.offline.upload2.OfflineUploadQueue;
import no.bridadex.gobi.sdk.dialog.ProgressDialogCallback;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.callback.LoggingCallback;
import no.bridadex.gobi.util.sticker.FontManager;
import no.bridadex.gobi.view.CustomFontButton;

import retrofit2.Response;
import timber.log.Timber;

public class SettingsFragment extends FullScreenDialogFragment implements View.OnClickListener, FullScreenDialogFragment.OnDismissListener {
    private CustomFontButton accountSettingsButton;
    private CustomFontButton myUploadsButton;
    private CustomFontButton manageStoriesButton;
    private CustomFontButton addStoryButton;
    private CustomFontButton legalButton;
    private CustomFontButton aboutButton;
    private CustomFontButton logOutButton;
    private CustomFontButton feedbackButton;
    private CustomFontButton followOnlyButton;
    private CustomFontButton notificationsButton;
    private CustomFontButton faqButton;
    private CustomFontButton moderateGroupsButton;
    private View backButton;
    private TextView titleView;

    /**
     * Read from PrefsHelper in onViewCreated and used by logOut, so they hold the values from when
     * the view was built.
     */
    private String userId;
    private String authToken;
    private Animation clickAnimation;

    /**
     * Injected; logOut empties this queue.
     */
    OfflineUploadQueue uploadManager;
    /**
     * Injected; addStory takes the username and token from here, not from userId and authToken.
     */
    Credentials session;

    @Override public void onAttach(Context context) {
        // Injection comes before super.onAttach so uploadManager and session are set before the
        // screen is used.
        dagger.android.support.AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("SettingsFragment subscribing");
        // Registered here and unregistered in onDestroy(). Keep the two paired so the fragment is not left
        // on the bus.
        BusProvider.getMainBus().register(this);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        Timber.d("SettingsFragment unsubscribing");
        BusProvider.getMainBus().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold every view id looked up in onViewCreated; a missing id gives null
        // and then a NullPointerException when its listener is set.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        accountSettingsButton = (CustomFontButton)view.findViewById(R.id.button_settings_account_settings);
        myUploadsButton = (CustomFontButton)view.findViewById(R.id.button_settings_my_uploads);
        manageStoriesButton = (CustomFontButton)view.findViewById(R.id.button_settings_manage_stories);
        addStoryButton = (CustomFontButton)view.findViewById(R.id.button_settings_add_story_by_name);
        legalButton = (CustomFontButton)view.findViewById(R.id.button_settings_legal);
        aboutButton = (CustomFontButton)view.findViewById(R.id.button_settings_about_us);
        logOutButton = (CustomFontButton)view.findViewById(R.id.button_settings_log_out);
        feedbackButton = (CustomFontButton)view.findViewById(R.id.button_settings_feedback);
        followOnlyButton = (CustomFontButton)view.findViewById(R.id.button_settings_apply_follow_only);
        backButton = view.findViewById(R.id.button_setting_back);
        notificationsButton = (CustomFontButton)view.findViewById(R.id.button_settings_notifications);
        faqButton = (CustomFontButton)view.findViewById(R.id.button_settings_faq);
        moderateGroupsButton = (CustomFontButton)view.findViewById(R.id.button_settings_moderate_groups);

        titleView = (TextView)view.findViewById(R.id.textview_settings_title);

        ((TextView)view.findViewById(R.id.textview_version))
                .setText(getString(R.string.version) + " 5.12.4(178)");

        // All clicks go through onClick, which tells the buttons apart by identity.
        accountSettingsButton.setOnClickListener(this);
        myUploadsButton.setOnClickListener(this);
        notificationsButton.setOnClickListener(this);
        manageStoriesButton.setOnClickListener(this);
        addStoryButton.setOnClickListener(this);
        legalButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        logOutButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        followOnlyButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        moderateGroupsButton.setOnClickListener(this);

        userId = PrefsHelper.getUsername(getActivity());
        authToken = PrefsHelper.getToken(getActivity());

        // The title shows the stored username.
        titleView.setText(userId);
        clickAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_clicked);
    }

    @Override public void onResume() {
        super.onResume();

        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Settings"));
    }

    @Override
    public void onDismissed(FullScreenDialogFragment child) {
        // A closed child returns the user to this screen, so the view is reported again as in onResume().
        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Settings"));
    }

    @Override
    public void onClick(View v) {
        // dialog and tag stay null for actions handled inline, so the show step at the end skips
        // them.
        FullScreenDialogFragment dialog = null;
        String tag = null;

        if (v == accountSettingsButton) {
            dialog = new AccountSettingsFragment();
            tag = "AccountSettings";
        } else if (v == myUploadsButton) {
            dialog = new MyUploadsFragment();
            tag = "myUploads";
        } else if (v == manageStoriesButton) {
            dialog = new ManageStoriesFragment();
            tag = "manageStories";
        } else if (v == addStoryButton) {
            showAddStoryDialog();
        } else if (v == notificationsButton) {
            dialog = new NotificationsFragment();
            tag = "ManageNotifications";
        } else if (v == legalButton) {
            dialog = new LegalFragment();
            tag = "LegalFragment";
        } else if (v == feedbackButton) {
            dialog = new FeedbackFragment();
            tag = "FeedbackFragment";
        } else if (v == followOnlyButton) {
            dialog = new ViewOnlyFragment();
            tag = "ViewOnlyFragment";
        } else if (v == moderateGroupsButton) {
            dialog = OwnedStoriesFragment.newInstance();
            tag = "yourVerifiedStoriesFragment";
        } else if (v == aboutButton) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.storyapp.example/about.php"));
            startActivity(intent);
        } else if (v == logOutButton) {
            // Logout needs confirmation: the positive button runs logOut, and the negative one
            // only closes the dialog.
            MessageDialogFragment.Builder dialog2 = new MessageDialogFragment.Builder();
            dialog2.setTitleRes(R.string.logout);
            dialog2.setMessageRes(R.string.logout_dialog);
            dialog2.setPositiveButton(R.string.logout, this::logOut);
            dialog2.setNegativeButton(R.string.cancel, SettingsFragment::cancelLogOut);
            MessageDialogFragment dialog3 = dialog2.build();
            dialog3.show(getFragmentManager(), "Log out");
        } else if (v == backButton) {
            dismiss();
        }

        if (dialog != null) {
            // The child can reach this fragment through getTargetFragment(); request code 0 is not
            // read here.
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), tag);
        }
    }

    /**
     * The server logout is fire-and-forget with a logging callback. Its arguments are the userId
     * and authToken captured earlier, so clearing the stored sign-in right after does not change
     * the request.
     */
    private void logOut(MessageDialogFragment dialog, int which) {
        CallbackAdapter.enqueue(ApiClient.getService().logout(userId, authToken), new LoggingCallback<>());

        final Context context = getContext();
        PrefsHelper.clearSignIn(context);
        // Pending offline uploads are cleared together with the sign-in.
        uploadManager.clearAll();
        final Intent intent = new Intent(context, LoginActivity.class);

        // TaskStackBuilder starts LoginActivity in a new task and clears the existing one, so Back
        // does not return to the signed-in screens.
        TaskStackBuilder.create(context)
                .addNextIntent(intent)
                .startActivities();

    }

    /**
     * Static because it only closes the dialog and needs nothing from this fragment.
     */
    private static void cancelLogOut(MessageDialogFragment dialog, int which) {
        dialog.dismiss();
    }

    /**
     * configureStoryNameInput sets up the custom layout and onAddStoryConfirmed reads it back, so
     * both depend on the same EditText id.
     */
    private void showAddStoryDialog() {
        new MessageDialogFragment.Builder()
                .setTitleRes(R.string.dialog_title_input_story_name)
                .setCustomLayout(R.layout.dialog_input_story_name, this::configureStoryNameInput)
                .setNegativeButton(R.string.dialog_cancel, MessageDialogFragment.NoOpClickListener.INSTANCE)
                .setPositiveButton(R.string.dialog_apply, this::onAddStoryConfirmed)
                .build()
                .show(getFragmentManager(), "dialog_add_story");
    }

    private void configureStoryNameInput(View customView) {
        EditText editText = (EditText)customView.findViewById(R.id.dialog_input_story_name_editText);
        editText.setTypeface(FontManager.INSTANCE.getTypeface(getActivity(), "proximanova-thin.otf"));
    }

    private void onAddStoryConfirmed(MessageDialogFragment dialog, int which) {
        // The text is read from the dialog's own view, which holds the custom layout.
        EditText editText = (EditText) dialog.getView().findViewById(R.id.dialog_input_story_name_editText);
        String storyName = editText.getText().toString();
        // Names shorter than two characters are rejected with a toast and the dialog stays open:
        // "a" fails and "ab" passes. Whitespace counts, so " a" also passes.
        if (storyName.length() < 2) {
            Toast.makeText(getContext(), R.string.error_invalid_name_length, Toast.LENGTH_SHORT).show();
        } else {
            addStory(storyName);
            dialog.dismiss();
        }
    }

    private void addStory(String name) {
        AddStoryCallback callback = new AddStoryCallback(name, getContext());
        CallbackAdapter.enqueue(
                ApiClient.getService().addStory(session.username, session.token, name),
                callback
        );
        callback.showProgress();
    }

    /**
     * A static nested class keeps no reference to SettingsFragment, only the story name and the
     * Context given to the parent, while the request is in flight.
     */
    public static final class AddStoryCallback
            extends ProgressDialogCallback {
        private final String storyName;

        public AddStoryCallback(String storyName, Context context) {
            super(context);
            this.storyName = storyName;
        }

        @Override
        public void success(Object o, Response response) {
            // The body is cast to Result; any other type would throw ClassCastException here.
            handleResult((Result) o, response);
        }

        public void handleResult(Result result, Response response) {
            // The parent's success handling runs before the result is inspected.
            super.success(result, response);
            Timber.d("Added story. Result: %s", result.getStatus());
            Context context = getContext();

            if (result.isSuccess()) {
                Timber.d("Added story %s", storyName);
                // Only a successful add posts a CacheEntry on the main bus.
                BusProvider.getMainBus().post(new CacheEntry());
                Toast.makeText(context, context.getString(R.string.story_added, storyName), Toast.LENGTH_SHORT).show();
            } else {
                if (!"followed".equals(result.getStatus())) { // We account for "already followed"
                    Toast.makeText(context, context.getString(R.string.story_add_fail, storyName), Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * A failed call logs the story name and shows the same failure toast as a rejected add.
         */
        @Override public void failure(Throwable e) {
            super.failure(e);
            Timber.e(e, "Failed to add story %s", storyName);
            Toast.makeText(getContext(), getContext().getString(R.string.story_add_fail, storyName), Toast.LENGTH_SHORT).show();
        }
    }
}
