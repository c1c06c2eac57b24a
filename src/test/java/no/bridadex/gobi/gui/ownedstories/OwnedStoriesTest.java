/*
 * Tests the owner's moderation screens end to end against the server. An open story made in the
 * app and a private one made by API get two pending posts from outsiders and one join request. The
 * owned-stories list must show both counts. In the open story one post is accepted from its row
 * and the other is removed from the full-screen view; both decisions are only tallied until Done
 * sends them. Closing the story must post its new count on the main bus and update its row.
 * Accepting the requester in the club must then show them in the server's member list.
 */
package no.bridadex.gobi.gui.ownedstories;

import static no.bridadex.gobi.AppDriver.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.GroupMember;
import no.bridadex.gobi.api.model.MyUpload;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.bus.event.StoryCountEvent;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.gui.main.fragment.MyUploadImageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OwnedStoriesTest {

    /** Hears the counts the story screen posts on the main bus when it closes. */
    public static class Counts {
        /**
         * Each event is kept as "name=count", so a test can look for one exact story and count
         * with contains or a prefix filter; a story s whose count drops to zero adds "s=0".
         */
        public final List<String> seen = new ArrayList<>();

        @Subscribe
        public void onCount(StoryCountEvent event) {
            seen.add(event.getStoryName() + "=" + event.getCount());
        }
    }

    @Test
    public void aPendingPostIsApprovedAnotherRemovedAndARequesterAccepted() throws IOException {
        String[] me = AppDriver.newUser();
        MainActivity main = Screens.start(me);
        String marketName = Screens.unique("Market");
        String open = Screens.createStory(main, marketName);
        // The app creates open stories only; a private one (with a codeword) is made on the server.
        String clubName = Screens.unique("Club");
        // The reply carries the story's server name, and that returned value, not clubName, is
        // what the later API calls use.
        String club = api().createStory(me[0], me[1], clubName, "pw", "0", "0").execute().body().getStory();
        // Two people outside the open story post to it (pending); a third asks to join the club.
        String[] ann = AppDriver.newUser();
        String[] bob = AppDriver.newUser();
        String[] cat = AppDriver.newUser();
        Screens.send(main, ann, open, Color.GREEN);
        Screens.send(main, bob, open, Color.YELLOW);
        api().requestToJoin(cat[0], cat[1], club).execute();
        // Waits until the server holds both pending posts, so the list loaded next shows the full
        // count rather than an earlier one.
        Screens.waitFor(() -> pending(me, open).size() == 2);

        OwnedStoriesFragment owned = Screens.ownedStories(main);
        RecyclerView stories = owned.getView().findViewById(R.id.recyclerView_owned_stories);
        assertTrue(AppDriver.texts(Screens.row(stories, clubName)).contains("1 request to join"));

        // The open story: approve Ann's post, remove Bob's, sent in one batch.
        View market = Screens.row(stories, marketName);
        assertTrue(AppDriver.texts(market).contains("2 posts to approve"));
        market.performClick();
        OwnedStoryFragment story = Screens.await(main, OwnedStoryFragment.class);
        RecyclerView images = story.getView().findViewById(R.id.recyclerView_owned_stories);
        Screens.row(images, ann[0]).findViewById(R.id.button_verified_story_accept).performClick();
        // Bob's is opened full screen and removed there.
        Screens.row(images, bob[0]).performClick();
        MyUploadImageFragment bobs = Screens.await(main, MyUploadImageFragment.class);
        Screens.click(bobs.getView(), R.id.button_my_uploads_image_remove_pending);
        Screens.gone(main, MyUploadImageFragment.class);
        // At this point the screen has only tallied the two actions, one accepted and one deleted;
        // the server sees them when Done is pressed.
        assertEquals(Arrays.asList("1", "1"), Arrays.asList(text(story, R.id.customFontTextView_admin_owned_accept_number),
                text(story, R.id.customFontTextView_admin_owned_delete_number)));
        Screens.click(story.getView(), R.id.customFontButton_owned_story_done);
        // After Done the pending queue empties and only ann's post is live in the story.
        Screens.waitFor(() -> pending(me, open).isEmpty());
        List<MyUpload> live = api().getImagesInStory(me[0], me[1], open).execute().body().getData();
        assertEquals(1, live.size());
        assertEquals(ann[0], live.get(0).getUser());

        // Closing it tells the list and the bus the story's new count.
        Counts counts = new Counts();
        // Registered only now, so counts posted during the earlier steps are not in seen.
        BusProvider.getMainBus().register(counts);
        Screens.click(story.getView(), R.id.button_admin_owned_story_back);
        Screens.gone(main, OwnedStoryFragment.class);
        assertTrue(counts.seen.contains(open + "=0"));
        // The row's texts are now exactly the name and "1", with no posts-to-approve line left.
        assertEquals(Arrays.asList(marketName, "1"), AppDriver.texts(Screens.row(stories, marketName)));

        // The club: accept Cat.
        Screens.row(stories, clubName).performClick();
        OwnedStoryFragment clubScreen = Screens.await(main, OwnedStoryFragment.class);
        View request = Screens.row(clubScreen.getView().findViewById(R.id.recyclerView_owned_stories), cat[0]);
        request.findViewById(R.id.imageButton_list_item_manage_group_users_request_accept).performClick();
        // Accepting takes effect from the row button alone, with no Done step; the member list is
        // polled until cat appears.
        Screens.waitFor(() -> members(me, club).contains(cat[0]));
    }

    /**
     * Reads one of the story screen's counter labels as shown text; used for the accept and delete
     * tallies.
     */
    static String text(OwnedStoryFragment story, int id) {
        return ((TextView) story.getView().findViewById(id)).getText().toString();
    }

    /**
     * Lists the posts awaiting approval in the story, fetched as the given user; IOException is
     * rethrown unchecked so the helper fits in waitFor.
     */
    static List<MyUpload> pending(String[] user, String story) {
        try {
            return api().getPendingImagesForApproval(user[0], user[1], story).execute().body().getData();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Collects the usernames from the server's members-and-requesters reply, in the order the
     * server gives them.
     */
    static List<String> members(String[] user, String story) {
        try {
            List<String> names = new ArrayList<>();
            for (GroupMember member : api().getMembersAndRequesters(user[0], user[1], story).execute().body().getData().getUsers()) {
                names.add(member.getUsername());
            }
            return names;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
