/*
 * Tests the settings screen and the screens it leads to, driving the app under Robolectric against
 * the live server. Each test first builds its data, mostly stories made by API through story(). It
 * then calls openSettings() to launch the app and reach the settings fragment, and only after that
 * uses open() to reach a sub-screen by button and fragment tag. open() reads main and settings, so
 * openSettings() must come first. Results are checked on both sides: toasts, field errors and list
 * texts in the app, and the server's state through the api helpers, which are polled with
 * idleUntil wherever the app's calls finish later.
 */
package no.bridadex.gobi.gui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.events.GobiApi;
import no.bridadex.gobi.api.model.OwnedStory;
import no.bridadex.gobi.api.model.StoryStatus;
import no.bridadex.gobi.api.model.StoryToSendTo;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.dagger.modules.UploadModule;
import no.bridadex.gobi.dagger.modules.UserDirectoryFactory;
import no.bridadex.gobi.gui.Ui;
import no.bridadex.gobi.gui.login.activity.LoginActivity;
import no.bridadex.gobi.gui.main.stories.MainListFragment;
import no.bridadex.gobi.gui.settings.activity.LicenseActivity;
import no.bridadex.gobi.gui.settings.stories.FollowedStoriesFragment;
import no.bridadex.gobi.gui.settings.stories.OwnedStoriesFragment;
import no.bridadex.gobi.http.HttpClientProvider;
import no.bridadex.gobi.manager.frequency.FrequencyJsonCodec;
import no.bridadex.gobi.manager.frequency.FrequencyTracker;
import no.bridadex.gobi.manager.frequency.RecentsFileStorage;
import no.bridadex.gobi.manager.offline.upload2.OfflineUploadQueue;
import no.bridadex.gobi.sdk.MetaData;
import no.bridadex.gobi.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings, opened from the main list, and the screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Each test instance gets its own client and users. user is the account signed into the app,
     * and other is a second account that owns stories user is then made to follow or add.
     */
    private final GobiApi api = AppDriver.api();
    private final String[] user = AppDriver.signedInUser();
    private final String[] other = AppDriver.newUser();
    /**
     * Set by openSettings() and null before it, so every helper that reads main or settings needs
     * that call first.
     */
    private FragmentActivity main;
    private Fragment settings;

    /**
     * Launches the app on the main list, taps its settings button and keeps the fragment tagged
     * settings_fragment for later clicks.
     */
    private void openSettings() {
        main = (FragmentActivity) AppDriver.launch();
        Ui.click(Ui.fragment(main, MainListFragment.class), R.id.ImageButton_fragmentMainListContainer_settings);
        settings = Ui.fragment(main, "settings_fragment");
    }

    /**
     * Taps a settings button and returns the fragment found under the given tag, which is the
     * screen or dialog that button opened.
     */
    private Fragment open(int button, String tag) {
        Ui.click(settings, button);
        return Ui.fragment(main, tag);
    }

    /** A new story of the owner's; our user follows it too when follow is set. */
    private String story(String[] owner, String codeword, boolean follow) throws IOException {
        // The name is the nanosecond clock in hex behind an "s", so stories from different tests
        // and runs do not clash. The codeword is passed as given; tests pass "" for stories
        // without one.
        String name = "s" + Long.toHexString(System.nanoTime());
        api.createStory(owner[0], owner[1], name, codeword, "10.7", "59.9").execute();
        if (follow) {
            // Following is done by API as user, with the generated name, so the story appears in
            // user's followed list before the app starts.
            api.addStory(user[0], user[1], name).execute();
        }
        return name;
    }

    /** The server's list of the stories our user follows. */
    private List<StoryStatus> followed() {
        try {
            // Sends the token the app has stored, read through main, rather than user[1], so
            // openSettings() must already have run.
            return api.getFollowedStoriesUpdate(user[0], PrefsHelper.getToken(main)).execute().body().getStories();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean signedInOnTheServer() {
        try {
            // True while the server still accepts user's original credential; the log-out test
            // polls until it turns false.
            return api.validateUser(user[0], user[1], 1).execute().body().isSuccess();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void waitForToast(int text, Object... args) {
        // Formats the expected string with args and polls until it equals the newest toast,
        // because the toast only appears after the server call returns.
        AppDriver.idleUntil(() -> main.getString(text, args).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void addAStoryByNameFollowsIt() throws IOException {
        String name = story(other, "", false);
        openSettings();
        Fragment dialog = open(R.id.button_settings_add_story_by_name, "dialog_add_story");
        // A one-character name is refused with a toast, and the same dialog then takes the valid
        // name.
        Ui.type(dialog, R.id.dialog_input_story_name_editText, "x");
        Ui.click(dialog, R.id.dialog_button_ok);
        assertEquals(main.getString(R.string.error_invalid_name_length), ShadowToast.getTextOfLatestToast());
        Ui.type(dialog, R.id.dialog_input_story_name_editText, name);
        Ui.click(dialog, R.id.dialog_button_ok);
        waitForToast(R.string.story_added, name);
        assertEquals(name, followed().get(0).getStoryName());
    }

    @Test
    public void logOutEndsTheSessionClearsTheUploadQueueAndOpensTheLoginScreen() throws IOException {
        // An image is queued with the app's own upload module and awaited, so the queue is not
        // empty before log out and the last check shows log out emptied it.
        File dir = new UploadModule().provideUploadDirectory(RuntimeEnvironment.getApplication());
        new UploadModule().provideUploadManager(dir, new Gson()).queueImage(Collections.singletonList(new StoryToSendTo("hikers", 1, 0)),
                new MetaData(null, 0, null, null), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).await();
        openSettings();
        Ui.click(open(R.id.button_settings_log_out, "Log out"), R.id.dialog_button_ok);
        assertFalse(PrefsHelper.isSignedIn(main));
        assertTrue(AppDriver.follow(main) instanceof LoginActivity);
        // The local sign-out is checked at once, but the server side may end later, so it is
        // polled.
        AppDriver.idleUntil(() -> !signedInOnTheServer());
        // A new queue is built over the same directory, so the check sees what log out left there
        // rather than any instance the app held.
        OfflineUploadQueue queue = new UploadModule().provideUploadManager(dir, new Gson());
        AppDriver.idleUntil(() -> queue.pendingUploads().toBlocking().first().isEmpty());
    }

    @Test
    public void changePasswordStoresTheNewTokenAndLaterCallsStillPass() throws IOException {
        String name = story(other, "", false);
        openSettings();
        Fragment account = open(R.id.button_settings_account_settings, "AccountSettings");
        Ui.click(account, R.id.button_account_settings_change_password);
        Ui.type(account, R.id.editText_changePassword, "secret2");
        Ui.type(account, R.id.editText_changePassword_confirm, "secret3");
        Ui.click(account, R.id.button_changePassword_change);
        // Mismatched fields show the not-equal error on the confirm field, and the test then
        // retypes the confirm to match.
        assertEquals(main.getString(R.string.settings_changePasswod_notEqualConfirm), Ui.error(account, R.id.editText_changePassword_confirm));
        Ui.type(account, R.id.editText_changePassword_confirm, "secret2");
        Ui.click(account, R.id.button_changePassword_change);
        AppDriver.idleUntil(() -> Ui.fragment(main, "dialog_passwordChanged") != null);
        // The stored token changed and must equal the token a fresh login with the new password
        // returns.
        assertNotEquals(user[1], PrefsHelper.getToken(main));
        assertEquals(PrefsHelper.getToken(main), api.loginBasic(user[0], "android", "secret2").execute().body().getToken());

        // Settings' own later call sends the session's token from before, which stays good.
        Ui.click(account, R.id.button_account_settings_exit);
        // This add-story call comes after the token changed and must still reach the added toast.
        Fragment dialog = open(R.id.button_settings_add_story_by_name, "dialog_add_story");
        Ui.type(dialog, R.id.dialog_input_story_name_editText, name);
        Ui.click(dialog, R.id.dialog_button_ok);
        waitForToast(R.string.story_added, name);
    }

    @Test
    public void changeEmailChecksTheAddressAndSendsIt() throws IOException {
        openSettings();
        Fragment account = open(R.id.button_settings_account_settings, "AccountSettings");
        Ui.click(account, R.id.button_account_settings_change_email);
        Ui.type(account, R.id.editText_changeEmail, "not-an-address");
        Ui.click(account, R.id.button_changeEmail_change);
        // A value that is not an email address is refused with an error on the field itself.
        assertEquals(main.getString(R.string.settings_changeEmail_invalidEmail), Ui.error(account, R.id.editText_changeEmail));
        Ui.type(account, R.id.editText_changeEmail, "moved@example.org");
        Ui.click(account, R.id.button_changeEmail_change);
        AppDriver.idleUntil(() -> Ui.fragment(main, "dialog_emailChanged") != null);
        // The server's acceptance of the new address is checked by a forgot-password call with
        // user's name and that address.
        assertTrue(api.forgotPassword(user[0], "moved@example.org").execute().body().isSuccess());
    }

    @Test
    public void notificationSwitchesAreKeptAndAStoryBellIsSentToTheServer() throws IOException {
        String name = story(other, "", true);
        openSettings();
        Fragment notifications = open(R.id.button_settings_notifications, "ManageNotifications");
        ListView list = Ui.list(notifications.getView().findViewById(R.id.listView_notifications_storys), 1);
        Ui.tapRow(list, name);
        // Tapping the story's row changes its bell, which the server then reports as notification
        // 0.
        AppDriver.idleUntil(() -> followed().get(0).getNotification() == 0);

        Ui.click(notifications, R.id.checkbox_manage_notifications_master_switch);
        Ui.click(notifications, R.id.checkbox_activate_custome_notifications);
        // Both stored notification flags for user, read with true and with false, are now off.
        assertFalse(PrefsHelper.getNotifications(main, user[0], true));
        assertFalse(PrefsHelper.getNotifications(main, user[0], false));
        // With the master switch off a tap changes nothing.
        Ui.tapRow(list, name);
        // The row's bell stays at alpha 0.2, which shows the tap made with the master switch off
        // changed nothing.
        assertEquals(0.2f, list.getChildAt(0).findViewById(R.id.imageButton_list_item_followed_stories_notification).getAlpha(), 0);
    }

    @Test
    public void followedStoriesSetTheBellAndUnfollowTheMarkedOnes() throws IOException {
        String kept = story(other, "", true);
        String left = story(other, "", true);
        StoryToSendTo keptStory = new StoryToSendTo(kept, 1, StoryToSendTo.OPEN);
        File userDir = UserDirectoryFactory.provideUserDirectory(RuntimeEnvironment.getApplication(), new Credentials(user[0], user[1]));
        // Both stories are first written to user's frequency file, so the last check can show that
        // unfollowing also drops the left story from it.
        tracker(userDir).recordStories(Arrays.asList(keptStory, new StoryToSendTo(left, 1, StoryToSendTo.OPEN))).await();
        openSettings();
        Fragment manage = open(R.id.button_settings_manage_stories, "manageStories");
        ListView list = Ui.list(Ui.fragment(main, FollowedStoriesFragment.class).getView(), 2);
        // The bell is tapped on kept's row, while tapping left's row only marks it; the server
        // keeps listing both until the manage screen is exited.
        list.getChildAt(Ui.row(list, kept)).findViewById(R.id.imageButton_list_item_followed_stories_notification).performClick();
        Ui.tapRow(list, left);
        assertTrue(AppDriver.texts(list.getChildAt(Ui.row(list, left))).contains("Will unfollow"));
        AppDriver.idleUntil(() -> followed().stream().anyMatch(s -> s.getStoryName().equals(kept) && s.getNotification() == 0));

        Ui.click(manage, R.id.button_manage_story_exit);
        // Exiting sends the marked unfollow, so the followed list shrinks to the one story kept.
        AppDriver.idleUntil(() -> followed().size() == 1);
        assertEquals(kept, followed().get(0).getStoryName());
        // A tracker read from the user directory must then list exactly keptStory.
        AppDriver.idleUntil(() -> tracker(userDir).getStoriesByFrequency().toBlocking().first().equals(Collections.singletonList(keptStory)));
    }

    @Test
    public void ownedStoriesListChangeTheCodewordAndDelete() throws IOException {
        String locked = story(user, "rock", false);
        String open = story(user, "", false);
        openSettings();
        Fragment manage = open(R.id.button_settings_manage_stories, "manageStories");
        ((ViewPager) manage.getView().findViewById(R.id.view_pager_manage_stories)).setCurrentItem(1);
        AppDriver.idle();
        ListView list = Ui.list(Ui.fragment(main, OwnedStoriesFragment.class).getView(), 2);
        // Owned rows show each story's codeword, so "rock" appears for the locked story.
        assertTrue(AppDriver.texts(list).contains("rock"));

        // Tapping an owned row opens the codeword dialog filled with the current codeword.
        Ui.tapRow(list, locked);
        Fragment codeword = Ui.fragment(main, "dialog_changePassword");
        assertEquals("rock", Ui.text(codeword, R.id.editText_dialog_codeword));
        Ui.type(codeword, R.id.editText_dialog_codeword, "stone");
        Ui.click(codeword, R.id.dialog_button_ok);
        AppDriver.idleUntil(() -> AppDriver.texts(list).contains("stone"));
        assertEquals("stone", ownedStory(locked).getCodeword());

        int row = Ui.row(list, open);
        // The long press is fired through the list's listener directly, with row as both position
        // and id, to open the delete dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        AppDriver.idle();
        Ui.click(Ui.fragment(main, "dialog_deleteStory"), R.id.dialog_button_ok);
        // Of the two owned stories one is deleted, leaving one row, and the server no longer lists
        // it.
        AppDriver.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertNull(ownedStory(open));
    }

    @Test
    public void feedbackIsSentWhenTextAndEmailAreGiven() {
        openSettings();
        Fragment feedback = open(R.id.button_settings_feedback, "FeedbackFragment");
        Ui.type(feedback, R.id.text_feedback, "More stickers, please");
        Ui.click(feedback, R.id.button_send);
        // With no email given, sending is refused with a toast and the text stays in place.
        assertEquals(main.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        // The text recorded while the block runs is searched below for the sent form body.
        String sent = Ui.requestsDuring(() -> {
            Ui.type(feedback, R.id.text_mail, "me@example.org");
            Ui.click(feedback, R.id.button_send);
            waitForToast(R.string.feedback_submitted);
        });
        assertTrue(sent.contains("mail=me@example.org&content=More stickers, please"));
        // After a successful send the feedback text field is emptied.
        assertEquals("", Ui.text(feedback, R.id.text_feedback));
    }

    @Test
    public void theViewOnlyRequestSendsTheReasonButNotTheUsernames() {
        openSettings();
        Fragment apply = open(R.id.button_settings_apply_follow_only, "ViewOnlyFragment");
        Ui.type(apply, R.id.text_mail, "me@example.org");
        Ui.type(apply, R.id.text_usernames, "kari, ola");
        Ui.type(apply, R.id.text_reason, "Our school's story");
        String sent = Ui.requestsDuring(() -> {
            Ui.click(apply, R.id.button_apply);
            waitForToast(R.string.apply_view_only_submit);
        });
        // The usernames field is filled but must not be sent; only mail and reason appear in the
        // body.
        assertTrue(sent.contains("mail=me@example.org&content=Our school's story") && !sent.contains("kari"));
    }

    @Test
    public void theViewOnlyRequestLeftBeforeItsReplyComesBackToSettings() {
        openSettings();
        Fragment apply = open(R.id.button_settings_apply_follow_only, "ViewOnlyFragment");
        Ui.type(apply, R.id.text_mail, "me@example.org");
        Ui.type(apply, R.id.text_reason, "Our school's story");
        String sent = Ui.requestsDuring(() -> {
            // Exit is pressed at once, so the reply finds the form closed.
            apply.getView().findViewById(R.id.button_apply).performClick();
            // Exit is tapped right after apply, before its reply arrives; the block then waits
            // until the shared HTTP client has no running calls.
            Ui.click(apply, R.id.button_view_only_exit);
            AppDriver.idleUntil(() -> HttpClientProvider.getClient().dispatcher().runningCallsCount() == 0);
        });
        // The request still reached the server and got 200, yet the form stays closed and settings
        // is resumed, so the late reply left the screens at settings.
        assertTrue(sent.contains("<-- 200") && sent.contains("requestViewOnlyStory"));
        assertNull(Ui.fragment(main, "ViewOnlyFragment"));
        assertTrue(settings.isResumed());
    }

    @Test
    public void aboutAndLegalLinksOpenTheirPagesAndTheLicenseShowsTheLicenseText() {
        openSettings();
        Ui.click(settings, R.id.button_settings_about_us);
        // About opens a page by a view intent; nextStarted() checks the action and hands back the
        // address.
        assertEquals("http://www.storyapp.example/about.php", nextStarted());
        Fragment legal = open(R.id.button_settings_legal, "LegalFragment");
        Ui.click(legal, R.id.button_fragment_legal_privacy_policy);
        assertTrue(nextStarted().endsWith("/privacy-policy/"));
        Ui.click(legal, R.id.button_fragment_legal_terms_of_use);
        assertTrue(nextStarted().endsWith("/terms/"));
        Ui.click(legal, R.id.button_fragment_legal_license);
        // The license screen is an activity reached from main, and its first text is the license
        // heading.
        Activity license = AppDriver.follow(main);
        assertTrue(license instanceof LicenseActivity);
        assertTrue(AppDriver.texts(license).get(0).startsWith("Open source licenses"));
    }

    /** The address of the page the app opened last (an ACTION_VIEW intent). */
    private static String nextStarted() {
        // Takes the next activity start recorded on the application's shadow and fails unless it
        // is a view intent.
        android.content.Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * Finds an owned story by name in the server's list, or returns null when none matches, as
     * after a delete.
     */
    private OwnedStory ownedStory(String name) throws IOException {
        for (OwnedStory story : api.getOwnedStories(user[0], user[1]).execute().body().getStories()) {
            if (story.getName().equals(name)) {
                return story;
            }
        }
        return null;
    }

    /**
     * Builds a tracker over the given directory with the app's JSON codec and file storage, so a
     * test can write and read the same records the app uses.
     */
    private static FrequencyTracker tracker(File dir) {
        return new FrequencyTracker(new FrequencyJsonCodec(new Gson()), new RecentsFileStorage(dir));
    }
}
