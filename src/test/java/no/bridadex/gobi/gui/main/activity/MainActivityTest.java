/*
 * Tests MainActivity's pager and the flows it hosts: the first page shown, lifecycle changes, a
 * rejected session, invite links arriving through LauncherActivity, and the main-bus flag that
 * switches paging. Users and stories are created through AppDriver and MainList. The activity is
 * then driven by Screens.start, or by an ActivityController when the test needs to control the
 * lifecycle itself. Invite dialogs are looked up by the fragment tag "groupAdd_" plus the story
 * name.
 */
package no.bridadex.gobi.gui.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.branch.referral.Branch;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.bus.Flag;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.launcher.activity.LauncherActivity;
import no.bridadex.gobi.gui.login.activity.LoginActivity;
import no.bridadex.gobi.gui.main.MainList;
import no.bridadex.gobi.gui.main.dialogs.StoryPopupDialog;
import no.bridadex.gobi.gui.main.stories.MainListFragment;
import no.bridadex.gobi.manager.feature.Feature;
import no.bridadex.gobi.manager.feature.FeatureLoader;
import no.bridadex.gobi.sdk.camerascreen.CameraFragment;
import no.bridadex.gobi.sdk.camerascreen.CameraPage;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.invite.InviteLinks;
import no.bridadex.gobi.view.LayeredPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The main screen: its two pages, the session check, features, invites and paging while recording. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class MainActivityTest {

    /**
     * The pager holds the camera as page 0 and the story list as page 1.
     */
    private static LayeredPager pager(Activity main) {
        return main.findViewById(R.id.LayeredPager_activityDebugMain_container);
    }

    @Test
    public void theMainScreenMovesToTheListOverTheCameraAndLoadsTheUsersFeatures() {
        String[] me = AppDriver.newUser();
        String owned = MainList.story(me, Screens.unique("Owned"));
        MainActivity main = Screens.start(me);

        // The list, page 1, is the active page on start.
        assertEquals(1, pager(main).getActivePage());
        List<Fragment> pages = main.getSupportFragmentManager().getFragments();
        assertTrue(pages.get(0) instanceof CameraFragment);
        assertTrue(pages.get(1) instanceof MainListFragment);
        // Owning a story is the moderator feature, which the app keeps as gallery upload for that story.
        AppDriver.idleUntil(() -> !new FeatureLoader(main, new Credentials(me[0], me[1])).loadFeatures().toBlocking().value().isEmpty());
        // The features are loaded again once the earlier load returned any, and the first saved
        // feature is checked.
        Feature saved = new FeatureLoader(main, new Credentials(me[0], me[1])).loadFeatures().toBlocking().value().get(0);
        assertEquals(Arrays.asList("gallery_upload", owned, true), Arrays.asList(saved.feature, saved.featureGroup, saved.enabled));
    }

    @Test
    public void comingBackToTheAppShowsTheCameraAnewUnderTheList() {
        AppDriver.signedInUser();
        AppDriver.device();
        // setup() runs the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        AppDriver.idle();
        Fragment camera = main.getSupportFragmentManager().getFragments().get(0);
        // The camera's current view is kept to check that a new one is built later.
        View shown = camera.getView();
        CameraPage.surface(main);
        AppDriver.idle();

        // This is a full background and foreground cycle, through restart.
        controller.pause().stop().restart().start().resume();
        AppDriver.idle();
        // The same fragment instance stays added but has a fresh view.
        assertTrue(camera.isAdded() && camera.getView() != null && camera.getView() != shown);
        // After the cycle the list is on top again, not the camera.
        assertEquals(1, pager(main).getActivePage());
    }

    @Test
    public void anInvalidSessionSignsOutToTheLoginScreen() {
        String[] me = AppDriver.newUser();
        // A token the server rejects puts the session check on the invalid-credentials dialog.
        MainActivity main = Screens.start(new String[] {me[0], "stale-token"});

        View dialog = Screens.dialog(main, "dialog_invalidCredentials");
        assertTrue(AppDriver.texts(dialog).contains(main.getString(R.string.dialog_invalid_credentials_message)));
        Screens.click(dialog, R.id.dialog_button_ok);

        // Confirming the dialog leads to the login screen and clears the signed-in state.
        assertTrue(AppDriver.follow(main) instanceof LoginActivity);
        assertFalse(PrefsHelper.isSignedIn(main));
    }

    /** A story of another user, and the invite link its owner shares (as the story popup makes it). */
    private static String[] invitingStory() {
        // Returns the story name, its display text and the link, in that order, with the link
        // fetched as the story's owner.
        String[] owner = AppDriver.newUser();
        String display = Screens.unique("Invited");
        String name = MainList.story(owner, display);
        String link = InviteLinks.fetchInviteLink(RuntimeEnvironment.getApplication(), owner[0], owner[1], name, display)
                .toBlocking().first().getLink().getUrl();
        return new String[] {name, display, link};
    }

    @Test
    public void eachOfTwoInviteLinksOpensTheAppAsksAndJoinsTheStory() throws Exception {
        String[][] stories = {invitingStory(), invitingStory()};
        String[] me = AppDriver.signedInUser();
        AppDriver.device();
        for (String[] story : stories) {
            // Each link is delivered as an ACTION_VIEW intent to LauncherActivity, which leads on
            // to MainActivity.
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(story[2]), RuntimeEnvironment.getApplication(), LauncherActivity.class);
            MainActivity main = (MainActivity) AppDriver.follow(Robolectric.buildActivity(LauncherActivity.class, open).setup().get());

            // The invite dialog is tagged with the story's name. Its title uses the display text.
            View dialog = Screens.dialog(main, "groupAdd_" + story[0]);
            assertTrue(AppDriver.texts(dialog).contains(main.getString(R.string.dialog_title_invited_join_group, story[1])));
            Screens.click(dialog, R.id.dialog_button_ok);

            // OK joins the story: its row appears and the server lists it as followed.
            MainList.await(main, Collections.singletonList(story[1]), story[1]);
            assertNotNull(MainList.followed(me, story[0]));
        }
    }

    @Test
    public void anInviteWithoutIdWhileTheAppIsOpenAddsTheStory() throws Exception {
        String[] owner = AppDriver.newUser();
        String display = Screens.unique("Linked");
        String name = MainList.story(owner, display);
        String[] me = AppDriver.newUser();
        MainActivity main = Screens.start(me);

        // The link is opened while the main screen runs: the launcher stores the invite and posts it.
        Uri link = Uri.parse(Branch.LINK_BASE).buildUpon().appendQueryParameter("action", "groupAdd")
                .appendQueryParameter("group", name).appendQueryParameter("username", owner[0])
                .appendQueryParameter("story_display_name", display).build();
        // The launcher starts while the main screen is already running and passes the invite on.
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        Screens.confirm(main, "groupAdd_" + name);

        MainList.await(main, Collections.singletonList(display), display);
        // The toast names the story by its name from the link.
        assertEquals(main.getString(R.string.story_added, name), ShadowToast.getTextOfLatestToast());
        assertNotNull(MainList.followed(me, name));
    }

    @Test
    public void anInviteDialogIsShownOnceOverAPauseAndAskedAgainAfterBack() {
        String[] owner = AppDriver.newUser();
        String name = MainList.story(owner, Screens.unique("Asked"));
        AppDriver.signedInUser();
        AppDriver.device();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // This is the tag of the invite dialog for this story.
        String tag = "groupAdd_" + name;
        Uri link = Uri.parse(Branch.LINK_BASE).buildUpon().appendQueryParameter("action", "groupAdd")
                .appendQueryParameter("group", name).appendQueryParameter("username", owner[0]).build();
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        Screens.dialog(main, tag);

        controller.pause().resume();
        AppDriver.idle();
        // A pause and resume must not add a second dialog with the same tag.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> tag.equals(f.getTag())).count());

        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().onBackPressed();
        // Back dismisses the dialog, which removes its fragment.
        AppDriver.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag(tag));
        // After the next pause and resume the invite is asked again, and this time it is
        // cancelled.
        controller.pause().resume();
        Screens.click(Screens.dialog(main, tag), R.id.dialog_button_cancel);
    }

    @Test
    public void recordingStopsPagingOnTheCameraPage() {
        String[] me = AppDriver.newUser();
        String mine = Screens.unique("Mine");
        MainList.story(me, mine);
        MainActivity main = Screens.start(me);
        LayeredPager pager = pager(main);

        // The story popup's camera button goes to the camera page.
        MainList.tap(main, mine);
        // The camera button of the user's own story's popup.
        Screens.click(Screens.await(main, StoryPopupDialog.class).getView(), R.id.story_popup_menu_camera_layout);
        // One second of looper time lets the page change finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, pager.getActivePage());
        assertTrue(pager.pagingEnabled);

        // The flags are checked right after posting: true turns paging off and false turns it back
        // on while the camera page is active.
        BusProvider.getMainBus().post(new Flag(true));
        assertFalse(pager.pagingEnabled);
        BusProvider.getMainBus().post(new Flag(false));
        assertTrue(pager.pagingEnabled);

        // Back on the list, the end of a recording leaves paging off.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Back from the camera returns to the list page.
        assertEquals(1, pager.getActivePage());
        BusProvider.getMainBus().post(new Flag(false));
        // On the list page, a false flag leaves paging off.
        assertFalse(pager.pagingEnabled);
    }
}
