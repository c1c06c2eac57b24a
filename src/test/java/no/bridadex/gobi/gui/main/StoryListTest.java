/*
 * Drives the main screen's story list against the API client from AppDriver.api(). The @Before
 * step creates two users and three stories. Each test starts the main activity, waits for the
 * expected row order, acts, and waits again. MainList.await takes the expected sequence of texts
 * plus the texts that count, so rows outside among() are ignored. pullDown and menu fake a drag
 * and a popup-menu pick with raw touch events and Robolectric shadows. The network is switched off
 * and back on in a finally block, so later tests reach the server again.
 */
package no.bridadex.gobi.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.time.Duration;
import java.util.Arrays;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.gui.main.dialogs.StoryPopupDialog;
import no.bridadex.gobi.gui.main.fragment.SettingsFragment;
import no.bridadex.gobi.gui.ownedstories.OwnedStoriesFragment;
import no.bridadex.gobi.gui.ownedstories.OwnedStoryFragment;
import no.bridadex.gobi.gui.story2.CreateStoryFragment;
import no.bridadex.gobi.gui.story3.Stories;
import no.bridadex.gobi.gui.story3.ViewStoryFragment;
import no.bridadex.gobi.view.RefreshableRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main screen's story list: its sections, its cache, pull to refresh and what each row opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class StoryListTest {

    /**
     * These are the exact texts of the section headers and the two action rows. Rows are found and
     * ordered by matching these strings.
     */
    private static final String PENDING = "PENDING", UNSEEN = "UNSEEN POSTS", SEEN = "SEEN STORIES",
            CREATE = "Create a story", MANAGE = "Manage your stories";

    /**
     * These are credential pairs. Index 0 and 1 are the first two arguments of every API call
     * here, and other[0] also labels that user's row among the pending posts.
     */
    private String[] me, other;
    /**
     * These are display texts made unique per run by Screens.unique. They are what the rows show.
     */
    private String unseen, seen, mine;
    /**
     * These are the story names MainList.story returned, used in API calls and in the viewer's
     * arguments rather than the display texts.
     */
    private String unseenName, mineName;

    /**
     * The signed-in user follows a story with a post not yet seen and one whose post was seen, and
     * owns a story where a non-member's post waits for approval.
     */
    @Before
    public void stories() throws Exception {
        me = AppDriver.newUser();
        other = AppDriver.newUser();
        unseen = Screens.unique("Unseen");
        seen = Screens.unique("Seen");
        mine = Screens.unique("Mine");
        unseenName = MainList.story(other, unseen);
        String seenName = MainList.story(other, seen);
        mineName = MainList.story(me, mine);
        MainList.follow(me, unseenName);
        MainList.follow(me, seenName);
        // One post that is never marked viewed puts this story under UNSEEN POSTS.
        MainList.post(other, unseenName);
        // The post's id, returned by MainList.post, is marked viewed at once, so this story is
        // listed under SEEN STORIES.
        AppDriver.api().setViewed(me[0], me[1], seenName, MainList.post(other, seenName)).execute();
        // Another account posts to the signed-in user's own story, which produces the PENDING
        // section.
        MainList.post(other, mineName);
    }

    /**
     * These are all the texts the checks look at: headers, action rows and the three story rows.
     */
    private String[] among() {
        return new String[] {PENDING, UNSEEN, SEEN, CREATE, MANAGE, unseen, seen, mine};
    }

    private MainActivity start() {
        MainActivity main = Screens.start(me);
        // The user's own story is expected twice: once under PENDING and once among the seen
        // stories.
        MainList.await(main, Arrays.asList(PENDING, mine, UNSEEN, unseen, CREATE, MANAGE, SEEN, mine, seen), among());
        return main;
    }

    @Test
    public void withTheServerDownTheCachedStoriesShow() {
        start();
        // The network goes down before the second launch, so that run can only show what the first
        // one cached.
        AppDriver.networkDown();
        try {
            Activity again = AppDriver.launch();
            // The cache holds no counts or pending stories: everything is listed as seen.
            MainList.await(again, Arrays.asList(CREATE, MANAGE, SEEN, mine, seen, unseen), among());
        } finally {
            AppDriver.networkUp();
        }
    }

    @Test
    public void pullingTheListDownLoadsItAgain() {
        MainActivity main = start();
        // Another account follows the user's story and posts to it after start() has already
        // listed it, so only a reload can show the change.
        String[] member = AppDriver.newUser();
        MainList.follow(member, mineName);
        MainList.post(member, mineName);

        RefreshableRecyclerView list = pullDown(main);

        // The new post moves the user's story from the seen stories to the unseen ones.
        MainList.await(main, Arrays.asList(PENDING, mine, UNSEEN, mine, CREATE, MANAGE, SEEN, seen), PENDING, UNSEEN, SEEN, CREATE, MANAGE, seen, mine);
        // The refresh indicator must have stopped once the reload finished.
        assertFalse(list.isRefreshing());
    }

    @Test
    public void aStoryThatTurnsSeenWhileAFresherOneLosesItsNewestPostIsListedOnceAfterARefresh() throws Exception {
        // Posts are dated in whole seconds: the second story's post falls between the first's two.
        String later = Screens.unique("Later");
        String laterName = MainList.story(other, later);
        MainList.follow(me, laterName);
        // The pause of over a second gives the later story's post a timestamp after the first
        // story's @Before post.
        Thread.sleep(1100);
        String watched = MainList.post(other, laterName);
        // The second pause puts the newest post after the watched one. Deleting it later leaves
        // the first story older than the second.
        Thread.sleep(1100);
        String newest = MainList.post(other, unseenName);
        MainActivity main = start();

        // The newest post is deleted, so the first story drops below the second, which the user watches.
        AppDriver.api().deleteImage(other[0], other[1], unseenName, newest).execute();
        // Marking the later story's only post viewed moves that story from UNSEEN to SEEN in the
        // same refresh.
        AppDriver.api().setViewed(me[0], me[1], laterName, watched).execute();
        pullDown(main);
        // The wait ends once SEEN STORIES is the last header with the later story right after it,
        // meaning the refresh has been applied.
        AppDriver.idleUntil(() -> String.join(",", MainList.shown(main, SEEN, later)).endsWith(SEEN + "," + later));
        // Each story shows once, in its own section. A second copy of the later story would add to
        // this list.
        assertEquals(Arrays.asList(UNSEEN, unseen, SEEN, later), MainList.shown(main, UNSEEN, SEEN, unseen, later));
    }

    /** A finger drags the list down from a row and lets go. */
    private static RefreshableRecyclerView pullDown(MainActivity main) {
        // The drag starts on the CREATE row, which every start() layout contains.
        RefreshableRecyclerView list = (RefreshableRecyclerView) MainList.list(main);
        View row = Screens.row(list, CREATE);
        // x and y are the centre of that row, in the list's coordinates.
        float x = row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // There are 20 moves, 16 ms and 40 px apart, so the finger travels 800 px in 320 ms. The
        // ACTION_UP at 400 ms lands on the last move's y.
        for (int step = 1; step <= 20; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 16, MotionEvent.ACTION_MOVE, x, y + step * 40, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y + 800, 0));
        // The main looper runs for a second so that delayed callbacks from the refresh gesture
        // fire before the caller checks the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return list;
    }

    @Test
    public void rowsOpenTheViewerThePopupTheOwnedStoryAndTheCreateAndSettingsScreens() {
        MainActivity main = start();

        // A story with an unseen post opens the viewer.
        MainList.tap(main, unseen);
        ViewStoryFragment viewer = MainList.opened(main, ViewStoryFragment.class);
        // The viewer receives the story's server name, not its display text.
        assertEquals(unseenName, viewer.getArguments().getString("no.bridadex.gobi.ViewStoryFragment.EXTRA_STORY_NAME"));
        MainList.dismiss(viewer);
        // A tap on a seen story opens the popup instead of the viewer.
        MainList.tap(main, seen);
        MainList.dismiss(Screens.await(main, StoryPopupDialog.class));
        // A long press opens the popup even for a story with an unseen post.
        MainList.longPress(main, unseen);
        MainList.dismiss(Screens.await(main, StoryPopupDialog.class));
        MainList.tap(main, CREATE);
        MainList.dismiss(Screens.await(main, CreateStoryFragment.class));
        MainList.tap(main, MANAGE);
        MainList.dismiss(Screens.await(main, OwnedStoriesFragment.class));
        // Settings has no row. It is reached through a button on the list container.
        main.findViewById(R.id.ImageButton_fragmentMainListContainer_settings).performClick();
        assertNotNull(Screens.await(main, SettingsFragment.class));
    }

    @Test
    public void aPendingRowOpensTheStorysPendingPostsAndLeavesWhenTheyAreApproved() {
        MainActivity main = start();

        Stories.waitOutTapLimit();
        // rowBelow picks the user's story under PENDING, not its copy under SEEN STORIES, which
        // opens the popup.
        MainList.rowBelow(main, PENDING, mine).performClick();
        OwnedStoryFragment story = Screens.await(main, OwnedStoryFragment.class);
        RecyclerView posts = story.getView().findViewById(R.id.recyclerView_owned_stories);
        // The accept button sits in the row of the other user's pending post.
        Screens.row(posts, other[0]).findViewById(R.id.button_verified_story_accept).performClick();
        Screens.click(story.getView(), R.id.customFontButton_owned_story_done);
        // Waiting until the server lists no pending images makes sure the approval was sent before
        // going back.
        AppDriver.idleUntil(() -> pending().isEmpty());
        Screens.click(story.getView(), R.id.button_admin_owned_story_back);

        // Without pending posts the PENDING section is gone, and the user's story stays among the
        // seen ones.
        MainList.await(main, Arrays.asList(UNSEEN, unseen, CREATE, MANAGE, SEEN, mine, seen), among());
    }

    @Test
    public void thePendingHeadersMenuHidesThePendingRowsAndShowsAllOwnedStories() {
        MainActivity main = start();

        // "Show all" opens the owned stories screen, which is closed again before the second pick.
        menu(main, "Show all");
        MainList.dismiss(Screens.await(main, OwnedStoriesFragment.class));
        menu(main, "Hide");
        MainList.await(main, Arrays.asList(UNSEEN, unseen, CREATE, MANAGE, SEEN, mine, seen), among());
    }

    /**
     * This reads the pending images of the user's own story from the server. An IOException
     * becomes unchecked so the method works inside the idleUntil condition.
     */
    private java.util.List<?> pending() {
        try {
            return AppDriver.api().getPendingImagesForApproval(me[0], me[1], mineName).execute().body().getData();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the PENDING header's menu and picks the item. */
    private static void menu(MainActivity main, String item) {
        // The menu belongs to the PENDING header row, through its "more" image.
        View header = Screens.row(MainList.list(main), PENDING);
        header.findViewById(R.id.imageView_listItemGroupsHeader_more).performClick();
        AppDriver.idle();
        // Robolectric records the latest popup window the click showed, and its content holds the
        // menu's ListView.
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        ListView items = listIn(popup.getContentView());
        // The ListView is laid out so it has child views to count and click.
        Screens.layout(items);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (AppDriver.texts(items.getChildAt(i)).contains(item)) {
                // The click passes the child view, its position and the adapter's id, as a real
                // tap on the item would.
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                AppDriver.idle();
                return;
            }
        }
        // Reaching the end of the loop means no child showed the item's text.
        throw new AssertionError("No menu item " + item);
    }

    /**
     * This is a depth-first search for the first ListView. It returns null when the tree has none.
     * For a view that is not a ViewGroup the loop condition fails at once.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
