/*
 * Drives the story admin list end to end against the server under Robolectric. A new user makes a
 * story, and both that user and a second one are made admins by API call before the settings
 * screen and then the admin list are opened. The test checks that the signed-in user's own row
 * hides its kick button. It then kicks the other admin through the confirm dialog and waits until
 * both the server's admin list and the shown list have dropped that user.
 */
package no.bridadex.gobi.gui.ownedstories;

import static no.bridadex.gobi.AppDriver.api;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.gui.story.StorySettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManageAdminsTest {

    /**
     * Fetches the story's admins as the given user, passing the array's first two entries as the
     * API calls here do. An IOException is rethrown as an unchecked IllegalStateException, so the
     * helper can sit inside waitFor lambdas.
     */
    public static List<String> admins(String[] user, String story) {
        try {
            return api().getAllAdminsForStory(user[0], user[1], story).execute().body().getUsers();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theAdminsAreListedAndOneIsRemovedButNotOneself() throws IOException {
        String[] me = AppDriver.newUser();
        MainActivity main = Screens.start(me);
        String display = Screens.unique("Choir");
        String story = Screens.createStory(main, display);
        String[] bob = AppDriver.newUser();
        // Both admins are set on the server before the screen opens, so the list loads with a row
        // for each.
        api().addAdmin(me[0], me[1], story, me[0]).execute();
        api().addAdmin(me[0], me[1], story, bob[0]).execute();

        StorySettingsFragment settings = Screens.storySettings(main, display);
        Screens.click(settings.getView(), R.id.customFontButton_admin_stories_see_all_admins);
        ManageAdminsFragment admins = Screens.await(main, ManageAdminsFragment.class);
        RecyclerView list = admins.getView().findViewById(R.id.recyclerView_fragment_manage_admin);
        int kick = R.id.imageButton_list_item_manage_group_users_members_kick;
        assertEquals(View.GONE, Screens.row(list, me[0]).findViewById(kick).getVisibility());
        Screens.row(list, bob[0]).findViewById(kick).performClick();
        Screens.confirm(main, "dialog_unfollow");
        // The server is checked first. The list is laid out again on each poll, because a
        // RecyclerView only updates its child views on a layout pass.
        Screens.waitFor(() -> admins(me, story).equals(Arrays.asList(me[0])));
        Screens.waitFor(() -> {
            Screens.layout(list);
            return !AppDriver.texts(list).contains(bob[0]);
        });
    }
}
