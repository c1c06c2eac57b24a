/*
 * Exercises the popup the main list opens for a story, both for a followed story of another user
 * and for the user's own story. The @Before step creates both stories, starts the main activity
 * and waits until the PENDING row and both seen rows are listed. open() then clicks a row under
 * SEEN STORIES and waits for the popup. Each test presses one popup control and checks the screen
 * (dialogs, toasts, share intents, clipboard) and the server state through AppDriver.api() or
 * MainList.followed.
 */
package no.bridadex.gobi.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.gui.main.dialogs.StoryPopupDialog;
import no.bridadex.gobi.gui.main.dialogs.ThumbnailPickerDialog;
import no.bridadex.gobi.gui.story3.Stories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The story popup of a followed story and of the user's own story, opened from the main list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class StoryPopupTest {

    private String[] me;
    private String theirs, mine, theirsName, mineName;
    private MainActivity main;

    /** The user follows another user's story (its one post seen) and owns a story with a post waiting for approval. */
    @Before
    public void stories() throws Exception {
        me = AppDriver.newUser();
        String[] other = AppDriver.newUser();
        theirs = Screens.unique("Theirs");
        mine = Screens.unique("Mine");
        theirsName = MainList.story(other, theirs);
        mineName = MainList.story(me, mine);
        MainList.follow(me, theirsName);
        // The post is marked viewed through its returned id, so the followed story sits under SEEN
        // STORIES.
        AppDriver.api().setViewed(me[0], me[1], theirsName, MainList.post(other, theirsName)).execute();
        // The other user's post to the user's own story waits for approval, which makes the
        // PENDING row appear.
        MainList.post(other, mineName);
        main = Screens.start(me);
        // Once the pending row shows, the list knows the user's own stories (their popup is the owner's).
        MainList.await(main, Arrays.asList("PENDING", mine, "SEEN STORIES", mine, theirs), "PENDING", "SEEN STORIES", mine, theirs);
    }

    /**
     * Clicks the story's row under SEEN STORIES, skipping the user's copy under PENDING, and
     * returns the popup once it shows.
     */
    private StoryPopupDialog open(String story) {
        Stories.waitOutTapLimit();
        MainList.rowBelow(main, "SEEN STORIES", story).performClick();
        return Screens.await(main, StoryPopupDialog.class);
    }

    @Test
    public void copyKeyShowsTheStorysKeyAndCopiesIt() throws Exception {
        // The expected key is read from the server before the popup is opened.
        String key = MainList.followed(me, theirsName).getProjector();
        Screens.click(open(theirs).getView(), R.id.story_popup_menu_copy_key);

        View dialog = Screens.dialog(main, "Add members dialog");
        assertTrue(AppDriver.texts(dialog).contains("Key: " + key));
        Screens.click(dialog, R.id.dialog_button_ok);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The OK button also copies the key: the clipboard's first item must hold exactly the key.
        assertEquals(key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void inviteSharesALinkTheServerKeepsAndSharesItAgainLater() throws Exception {
        String link = invite();
        // The shared link must name the story and the groupAdd action, and must not carry
        // "id=false".
        assertTrue(link, link.contains("group=" + theirsName) && link.contains("action=groupAdd") && !link.contains("id=false"));
        // The server returns the same URL for the story, so the link was stored there.
        assertEquals(link, AppDriver.api().getInvitelinkForStory(me[0], me[1], theirsName).toBlocking().first().getUrl());

        MainList.dismiss(Screens.find(main, StoryPopupDialog.class));
        // After the popup is closed and reopened, the second invite shares the stored link
        // unchanged.
        assertEquals(link, invite());
    }

    /** Taps Invite in the popup and returns the text handed to the share chooser. */
    private String invite() {
        // The shadow records activities started from main, which is where the share chooser
        // appears.
        ShadowActivity activity = shadowOf(main);
        Screens.click(open(theirs).getView(), R.id.story_popup_menu_add_members);
        // The link is fetched before the chooser starts, so the test idles until a started
        // activity is recorded.
        AppDriver.idleUntil(() -> activity.peekNextStartedActivity() != null);
        Intent chooser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text lives in the intent wrapped inside the chooser intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void leavingAStoryUnfollowsItAndTheListDropsIt() throws Exception {
        Screens.click(open(theirs).getView(), R.id.story_popup_menu_remove_layout);
        // Leaving goes through a confirmation dialog. Only its OK button unfollows.
        Screens.click(Screens.dialog(main, "dialog_unfollow"), R.id.dialog_button_ok);

        // The second SEEN STORIES row of the other user's story is gone, while the user's own
        // story stays in both sections.
        MainList.await(main, Arrays.asList("PENDING", mine, "SEEN STORIES", mine), "PENDING", "SEEN STORIES", mine, theirs);
        assertNull(MainList.followed(me, theirsName));
    }

    @Test
    public void theOwnerRenamesTheStory() throws Exception {
        StoryPopupDialog popup = open(mine);
        Screens.click(popup.getView(), R.id.edit_story_name_container);
        View dialog = Screens.dialog(main, "dialog_add_admin");
        // A one-letter name is rejected with a toast, and the dialog stays open for the next
        // attempt.
        Screens.type(dialog, R.id.dialog_change_story_name_editText, "A");
        Screens.click(dialog, R.id.dialog_button_ok);
        assertEquals(main.getString(R.string.error_invalid_name_length), ShadowToast.getTextOfLatestToast());

        String renamed = Screens.unique("Renamed");
        // The same dialog is reused: the text field is typed over with a valid unique name.
        Screens.type(dialog, R.id.dialog_change_story_name_editText, renamed);
        Screens.click(dialog, R.id.dialog_button_ok);

        // The popup shows the new name once the rename is done.
        AppDriver.idleUntil(() -> AppDriver.texts(popup.getView()).contains(renamed));
        // The server keeps the story's name and changes only its display name.
        assertEquals(renamed, MainList.followed(me, mineName).getStoryDisplayName());
        MainList.dismiss(popup);
        MainList.await(main, Arrays.asList("SEEN STORIES", renamed), "SEEN STORIES", renamed);
    }

    @Test
    public void theOwnerPicksAThumbnailFromTheGalleryAndRemovesIt() throws Exception {
        StoryPopupDialog popup = open(mine);
        ThumbnailPickerDialog picker = picker(popup);
        // With no thumbnail set, the delete option is not visible.
        assertFalse(picker.getDialog().findViewById(R.id.delete_thumbnail).getVisibility() == View.VISIBLE);
        picker.getDialog().findViewById(R.id.thumbnail_from_gallery).performClick();
        AppDriver.idle();

        // The picker asks Android for an image; the gallery answers with a picture file.
        ShadowActivity activity = shadowOf(main);
        // The gallery pick is recorded as an activity started for result. Its intent is used below
        // to address the reply.
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        File picture = new File(main.getCacheDir(), "picture.jpg");
        // The JPEG bytes are kept to compare with what the server later serves.
        byte[] jpeg = Stories.jpeg(0x22aa44);
        Files.write(picture.toPath(), jpeg);
        // The result comes back to the same request with a file URI, as a gallery app would return
        // it.
        activity.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The thumbnail URL appears on the server only after the upload finishes.
        AppDriver.idleUntil(() -> thumbnail() != null);
        okhttp3.Response served = no.bridadex.gobi.http.HttpClientProvider.getClient()
                .newCall(new okhttp3.Request.Builder().url(thumbnail()).build()).execute();
        // The served bytes equal the picked file, so the image is uploaded unchanged.
        assertTrue(Arrays.equals(jpeg, served.body().bytes()));

        picker = picker(popup);
        View delete = picker.getDialog().findViewById(R.id.delete_thumbnail);
        // Once a thumbnail exists, the picker offers delete.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AppDriver.idleUntil(() -> thumbnail() == null);
    }

    /**
     * Reads the thumbnail from the server on every call, so idleUntil conditions see changes. It
     * returns null when none is set.
     */
    private String thumbnail() {
        return MainList.followed(me, mineName).getThumbnail();
    }

    private ThumbnailPickerDialog picker(StoryPopupDialog popup) {
        Screens.click(popup.getView(), R.id.thumbnail_image_container);
        // The picker is a dialog that shows after the click has been processed, so the test waits
        // for it before returning it.
        AppDriver.idleUntil(() -> Screens.find(main, ThumbnailPickerDialog.class) != null);
        return Screens.find(main, ThumbnailPickerDialog.class);
    }

    @Test
    public void theOwnerDeletesTheStory() throws Exception {
        // The owner's popup uses the same remove control and confirmation as leaving, but here it
        // deletes the story.
        Screens.click(open(mine).getView(), R.id.story_popup_menu_remove_layout);
        Screens.click(Screens.dialog(main, "dialog_unfollow"), R.id.dialog_button_ok);

        Screens.gone(main, StoryPopupDialog.class);
        // Both sections that held the user's story are gone, and only the other story remains
        // under SEEN STORIES.
        MainList.await(main, Arrays.asList("SEEN STORIES", theirs), "PENDING", "SEEN STORIES", mine, theirs);
        assertNull(MainList.followed(me, mineName));
        List<?> owned = AppDriver.api().getOwnedStories(me[0], me[1]).execute().body().getStories();
        // The server lists no owned stories left for the user.
        assertTrue(owned.isEmpty());
    }
}
