/*
 * Tests a story's settings screen end to end against the server. The first test makes a story in
 * the app and gets a pending post into it. It then renames the story, sets and removes a thumbnail
 * through a gallery result, adds an admin, removes all pending posts, checks the invite share
 * sheet and deletes the story, confirming each step through onServer() and on the open screens.
 * The second test deletes a story made before the app starts and checks the main bus carried
 * exactly one count of -1 for it. Helpers from the owned-stories tests supply the admin list and
 * the bus counts.
 */
package no.bridadex.gobi.gui.story;

import static no.bridadex.gobi.AppDriver.api;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.stream.Collectors;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.VerifiedAdminStory;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.gui.main.MainList;
import no.bridadex.gobi.gui.main.dialogs.ThumbnailPickerDialog;
import no.bridadex.gobi.gui.ownedstories.ManageAdminsTest;
import no.bridadex.gobi.gui.ownedstories.OwnedStoriesFragment;
import no.bridadex.gobi.gui.ownedstories.OwnedStoriesTest;
import no.bridadex.gobi.gui.ownedstories.OwnedStoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorySettingsTest {

    /** The story as the owner's moderation list on the server has it, or null. */
    static VerifiedAdminStory onServer(String[] owner, String story) {
        // Scans the owner's admin meta update for the story by name and returns null when it is
        // absent, which the delete steps wait for. An IOException becomes an IllegalStateException
        // so the helper works in waitFor.
        try {
            for (VerifiedAdminStory s : api().getAdminMetaUpdate(owner[0], owner[1]).execute().body().getData().getStories()) {
                if (s.getName().equals(story)) {
                    return s;
                }
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void pickThumbnail(MainActivity main, StorySettingsFragment settings, int action) {
        // Tapping the thumbnail opens a picker dialog; the helper waits for it, then clicks the
        // given action button, gallery or delete, inside its dialog.
        Screens.click(settings.getView(), R.id.thumbnail_image_container);
        Screens.waitFor(() -> Screens.find(main, ThumbnailPickerDialog.class) != null);
        ((DialogFragment) Screens.find(main, ThumbnailPickerDialog.class)).getDialog().findViewById(action).performClick();
    }

    @Test
    public void aStoryIsRenamedGivenAThumbnailAndAnAdminClearedInvitedToAndDeleted() throws Exception {
        String[] me = AppDriver.newUser();
        MainActivity main = Screens.start(me);
        String display = Screens.unique("Garden");
        String story = Screens.createStory(main, display);
        String[] ann = AppDriver.newUser();
        String[] bob = AppDriver.newUser();
        Screens.send(main, ann, story, Color.CYAN);
        // Waits until the server counts ann's post, so the pending list has her row for the
        // remove-all step later.
        Screens.waitFor(() -> onServer(me, story).getElementCount() == 1);
        StorySettingsFragment settings = Screens.storySettings(main, display);
        // The story's own screen is also found, so its title can be checked after the rename.
        OwnedStoryFragment storyScreen = Screens.find(main, OwnedStoryFragment.class);

        // Rename: the settings and the story's screen show the new name.
        String renamed = Screens.unique("Rose Garden");
        Screens.click(settings.getView(), R.id.customFontButton_admin_stories_edit_name);
        // The rename dialog uses the tag dialog_add_admin too; it is told apart by its edit field
        // id.
        Screens.type(Screens.dialog(main, "dialog_add_admin"), R.id.dialog_change_story_name_editText, renamed);
        Screens.confirm(main, "dialog_add_admin");
        Screens.waitFor(() -> renamed.equals(onServer(me, story).getStoryDisplayName()));
        Screens.waitFor(() -> AppDriver.texts(settings.getView()).contains(renamed));
        assertEquals(renamed, ((TextView) storyScreen.getView().findViewById(R.id.customFontTextView_owned_story_title)).getText().toString());

        // A thumbnail from the gallery, then removed again.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumb.png");
        // A small PNG is written to the cache dir, so the gallery result has a real file to point
        // at.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickThumbnail(main, settings, R.id.thumbnail_from_gallery);
        // The picker starts a GET_CONTENT request for a result, and the test answers it with the
        // PNG's file uri as a gallery app would.
        Screens.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The upload is done once the server reports a thumbnail for the story.
        Screens.waitFor(() -> onServer(me, story).getThumbnail() != null);
        pickThumbnail(main, settings, R.id.delete_thumbnail);
        Screens.waitFor(() -> onServer(me, story).getThumbnail() == null);

        // An admin.
        Screens.click(settings.getView(), R.id.customFontButton_admin_stories_add_admins);
        Screens.type(Screens.dialog(main, "dialog_add_admin"), R.id.dialog_addAdminToVerifiedStory_editText, bob[0]);
        Screens.confirm(main, "dialog_add_admin");
        Screens.waitFor(() -> ManageAdminsTest.admins(me, story).contains(bob[0]));

        // Remove all pending: gone on the server and from the story's screen.
        RecyclerView images = storyScreen.getView().findViewById(R.id.recyclerView_owned_stories);
        // ann's row is looked up first, so the later absence check follows a row that was shown.
        Screens.row(images, ann[0]);
        Screens.click(settings.getView(), R.id.customFontButton_admin_stories_remove_pending);
        Screens.waitFor(() -> onServer(me, story).getElementCount() == 0);
        Screens.waitFor(() -> !AppDriver.texts(images).contains(ann[0]));

        // The invite link goes to the share sheet.
        Screens.click(settings.getView(), R.id.customFontButton_admin_stories_add_members);
        // A one-slot array lets the lambda keep the intent it finds; each poll takes the next
        // started activity until a chooser appears.
        Intent[] chooser = new Intent[1];
        Screens.waitFor(() -> {
            chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return chooser[0] != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction());
        });
        // The shared text sits in the chooser's wrapped intent and must equal the server's invite
        // url for the story.
        String link = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(link, api().getInvitelinkForStory(me[0], me[1], story).toBlocking().first().getUrl());

        // Delete: the story leaves the server, its screens close and the list drops it.
        RecyclerView owned = Screens.find(main, OwnedStoriesFragment.class).getView().findViewById(R.id.recyclerView_owned_stories);
        // Looked up first, so the renamed story is known to be in the list before it is deleted.
        Screens.row(owned, renamed);
        Screens.click(settings.getView(), R.id.customFontButton_admin_delete_group);
        Screens.confirm(main, "dialog_unfollow");
        Screens.waitFor(() -> onServer(me, story) == null);
        Screens.gone(main, OwnedStoryFragment.class);
        Screens.gone(main, StorySettingsFragment.class);
        // The list is laid out again on each poll, so a removed row leaves its child views.
        Screens.waitFor(() -> {
            Screens.layout(owned);
            return !AppDriver.texts(owned).contains(renamed);
        });
    }

    @Test
    public void aDeletedStoryIsAnnouncedOnceAsGoneAndNotCountedAfter() {
        String[] me = AppDriver.newUser();
        String display = Screens.unique("Shed");
        // The story is made before the app starts, so the screens find it on their first load.
        String story = MainList.story(me, display);
        MainActivity main = Screens.start(me);
        StorySettingsFragment settings = Screens.storySettings(main, display);
        OwnedStoriesTest.Counts counts = new OwnedStoriesTest.Counts();
        BusProvider.getMainBus().register(counts);

        Screens.click(settings.getView(), R.id.customFontButton_admin_delete_group);
        Screens.confirm(main, "dialog_unfollow");
        Screens.waitFor(() -> onServer(me, story) == null);
        Screens.gone(main, OwnedStoryFragment.class);
        Screens.gone(main, StorySettingsFragment.class);
        // Only entries for this story are kept; exactly one must have been posted, and its count
        // must be -1.
        assertEquals(Collections.singletonList(story + "=-1"),
                counts.seen.stream().filter(seen -> seen.startsWith(story + "=")).collect(Collectors.toList()));
    }
}
