/*
 * Robolectric tests that drive the send screen end to end: each test creates stories on the server
 * through SendFlow and the API, launches the app, captures a photo to reach the send screen, then
 * taps rows and checks both what the list shows and what the server holds. Server effects arrive
 * asynchronously, so the tests poll with AppDriver.idleUntil rather than asserting right after a
 * click. The helpers at the bottom find rows, open the codeword dialog, read the list top down and
 * ask the server which stories a user follows. Tests that take the network down bring it back in a
 * finally block, so a failing assert does not leave it down.
 */
package no.bridadex.gobi.gui.main.fragment;

import static no.bridadex.gobi.gui.main.fragment.SendFlow.await;
import static no.bridadex.gobi.gui.main.fragment.SendFlow.frame;
import static no.bridadex.gobi.gui.main.fragment.SendFlow.images;
import static no.bridadex.gobi.gui.main.fragment.SendFlow.row;
import static no.bridadex.gobi.gui.main.fragment.SendFlow.sendScreen;
import static no.bridadex.gobi.gui.main.fragment.SendFlow.text;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.StoryToSendTo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The send screen: which stories it lists, search, follow, codewords, requests and a first story. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SendFlow.RenderedFrame.class)
public class SendImageFragmentTest {

    /**
     * Seven stories are created in this order; after one send, the story sent to (Epsilon, index
     * 4) must move under a Recommended header above the Open stories section.
     */
    @Test
    public void aStorySentToBeforeIsListedFirstAmongTheRecommended() throws IOException {
        String[] me = AppDriver.signedInUser();
        List<String[]> mine = new ArrayList<>();
        for (String name : new String[] {"Alpha", "Beta", "Delta", "Epsilon", "Gamma", "Kappa", "Omega"}) {
            mine.add(SendFlow.story(me, name, ""));
        }
        FragmentActivity main = SendFlow.launch();
        // Waiting for Omega, the last story created, makes sure the list has loaded the stories
        // before any rows are compared.
        View send = sendScreen(main, mine.get(6)[1]);
        // Only the top three rows are compared: the section header and the first two stories,
        // Alpha and Beta.
        assertEquals(Arrays.asList("Open stories", mine.get(0)[1], mine.get(1)[1]), rows(send).subList(0, 3));
        row(send, mine.get(4)[1]).performClick();
        submit(send);
        // Polls the server until the picture is stored in Epsilon's story, so the next send screen
        // loads after the send has been recorded.
        AppDriver.idleUntil(() -> images(me, mine.get(4)[0]).size() == 1);

        // A second capture from the same activity opens a fresh send screen; it is awaited on the
        // header text because that header only appears once there is a recommendation.
        assertEquals(Arrays.asList("Recommended", mine.get(4)[1], "Open stories", mine.get(0)[1]),
                rows(sendScreen(main, "Recommended")).subList(0, 4));
    }

    @Test
    public void withoutNetworkTheStoriesLastLoadedAreListed() throws IOException {
        String[] me = AppDriver.signedInUser();
        String[] harbour = SendFlow.story(me, "Harbour", "");
        FragmentActivity main = SendFlow.launch();
        // A first visit with the network up lets the screen load the stories; the back button then
        // closes it.
        sendScreen(main, harbour[1]).findViewById(R.id.imageView_listItemStoryPickerToolbar_back).performClick();
        frame();
        AppDriver.networkDown();
        try {
            // The second visit runs offline, so Harbour can only come from what the first visit
            // loaded.
            assertEquals(Arrays.asList("Open stories", harbour[1]), rows(sendScreen(main, harbour[1])));
        } finally {
            AppDriver.networkUp();
        }
    }

    @Test
    public void aFoundStoryIsFollowedChosenAndSentTo() throws IOException {
        // The story belongs to another user, so it is not among mine and can only be reached
        // through search.
        String[] open = SendFlow.story(AppDriver.newUser(), "Open Air", "");
        String[] me = AppDriver.signedInUser();
        String[] harbour = SendFlow.story(me, "Harbour", "");
        FragmentActivity main = SendFlow.launch();
        // Search results are matched on the story's name, open[0], while the query is its display
        // name.
        View send = search(sendScreen(main, harbour[1]), open[1], open[0]);
        View found = row(send, open[0]);
        found.findViewById(R.id.imageButton_listItemSendOrFollow_follow).performClick();
        // Follow is confirmed on the server, not on the screen.
        AppDriver.idleUntil(() -> following(me).contains(open[0]));
        // Choosing the followed row must put its display name in the banner before sending.
        found.findViewById(R.id.view_listItemSendOrFollow_checkmark).performClick();
        assertEquals(open[1], text(send, R.id.TextView_fragmentSendImageNew_bannerText));
        submit(send);
        AppDriver.idleUntil(() -> images(me, open[0]).size() == 1);
    }

    @Test
    public void aFollowThatFailsCanBeTappedAgain() throws IOException {
        String[] open = SendFlow.story(AppDriver.newUser(), "Open Air", "");
        String[] me = AppDriver.signedInUser();
        String[] harbour = SendFlow.story(me, "Harbour", "");
        FragmentActivity main = SendFlow.launch();
        View send = search(sendScreen(main, harbour[1]), open[1], open[0]);
        // With the network down the follow request fails, which the test detects through the toast
        // naming the story.
        AppDriver.networkDown();
        try {
            row(send, open[0]).findViewById(R.id.imageButton_listItemSendOrFollow_follow).performClick();
            AppDriver.idleUntil(() -> ("Could not follow " + open[0]).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        } finally {
            AppDriver.networkUp();
        }
        // The row is looked up again after the failure; its follow button must still be visible,
        // and a second tap with the network back must succeed.
        View follow = row(send, open[0]).findViewById(R.id.imageButton_listItemSendOrFollow_follow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        AppDriver.idleUntil(() -> following(me).contains(open[0]));
    }

    @Test
    public void aPrivateStoryIsJoinedWithItsCodeword() throws IOException {
        String[] secret = SendFlow.story(AppDriver.newUser(), "Secret Base", "sesame");
        String[] me = AppDriver.signedInUser();
        String[] harbour = SendFlow.story(me, "Harbour", "");
        FragmentActivity main = SendFlow.launch();
        View send = search(sendScreen(main, harbour[1]), secret[1], secret[0]);

        // A wrong codeword produces the same failure toast as a failed follow; the dialog is then
        // opened again for the right codeword.
        View codeword = codewordDialog(main, send, secret[0]);
        ((TextView) codeword.findViewById(R.id.editText_dialog_password)).setText("open up");
        codeword.findViewById(R.id.button_password_dialog_join_story).performClick();
        AppDriver.idleUntil(() -> ("Could not follow " + secret[0]).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        codeword = codewordDialog(main, send, secret[0]);
        ((TextView) codeword.findViewById(R.id.editText_dialog_password)).setText("sesame");
        codeword.findViewById(R.id.button_password_dialog_join_story).performClick();
        AppDriver.idleUntil(() -> following(me).contains(secret[0]));
    }

    @Test
    public void joiningAPrivateStoryIsAskedForOnce() throws IOException {
        String[] other = AppDriver.newUser();
        String[] owls = SendFlow.story(other, "Night Owls", "hoot");
        String[] me = AppDriver.signedInUser();
        String[] harbour = SendFlow.story(me, "Harbour", "");
        FragmentActivity main = SendFlow.launch();
        View send = search(sendScreen(main, harbour[1]), owls[1], owls[0]);

        // Asking to join instead of giving the codeword must put me first in the owner's list of
        // requesters.
        codewordDialog(main, send, owls[0]).findViewById(R.id.button_password_dialog_request_to_join).performClick();
        AppDriver.idleUntil(() -> "Request sent".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(me[0], AppDriver.api().getMembersAndRequesters(other[0], other[1], owls[0]).execute().body()
                .getData().getRequesters().get(0).getUsername());
        codewordDialog(main, send, owls[0]).findViewById(R.id.button_password_dialog_request_to_join).performClick();
        // A second request must be refused with exactly this toast text.
        AppDriver.idleUntil(() -> "Allready requested".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void withNoStoriesOneIsCreatedAndListed() {
        AppDriver.signedInUser();
        FragmentActivity main = SendFlow.launch();
        // A new user who follows nothing gets the empty message instead of rows.
        View send = sendScreen(main, "You follow no stories yet");
        send.findViewById(R.id.LinearLayout_fragmentSendImageNew_noGroupsSearch).performClick();
        frame();
        View create = main.getSupportFragmentManager().findFragmentByTag("Create story fragment").getView();
        // A random suffix keeps the name from matching stories made by other tests on the same
        // server.
        String name = "First Light " + UUID.randomUUID().toString().substring(0, 6);
        ((TextView) create.findViewById(R.id.text_create_story_name)).setText(name);
        // The create button is enabled asynchronously after the name is typed, so the test waits
        // for it.
        AppDriver.idleUntil(() -> create.findViewById(R.id.button_create).isEnabled());
        create.findViewById(R.id.button_create).performClick();
        await(send, name);
        // After creation the send screen must list just the header and the new story.
        assertEquals(Arrays.asList("Open stories", name), rows(send));
    }

    static void submit(View send) {
        // The frame lets the click's work run before the caller starts polling.
        send.findViewById(R.id.ImageView_fragmentSendImageNew_sendButton).performClick();
        frame();
    }

    /** Types a search and waits for the result named story. */
    static View search(View send, String query, String story) {
        ((TextView) send.findViewById(R.id.EditText_fragmentSendImage_searchBox)).setText(query);
        // The same view is returned so the call can be chained with row lookups.
        await(send, story);
        return send;
    }

    /** Taps follow on a private story found in search; returns the codeword dialog's view. */
    static View codewordDialog(FragmentActivity main, View send, String story) {
        row(send, story).findViewById(R.id.imageButton_listItemSendOrFollow_follow).performClick();
        // The frame lets the dialog fragment be added before it is looked up by its tag; a null
        // view here means the tap opened no dialog.
        frame();
        return main.getSupportFragmentManager().findFragmentByTag("dialog_enterPassword").getView();
    }

    /** The first text of each row the list shows, top down. */
    static List<String> rows(View send) {
        // getChildCount covers only the rows currently laid out, so rows scrolled off screen are
        // left out; the tests compare short lists or sublists.
        RecyclerView list = send.findViewById(R.id.recyclerView_send_image);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(firstText(list.getChildAt(i)));
        }
        return texts;
    }

    /**
     * Depth first in child order: the first TextView found wins even if it is hidden or empty;
     * null when the subtree holds no TextView.
     */
    static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    static List<String> following(String[] user) {
        List<String> names = new ArrayList<>();
        // Blocks on the server's list of stories the user can send to and keeps their names, not
        // their display names.
        for (StoryToSendTo story : AppDriver.api().getStoriesToSendTo(user[0], user[1]).toBlocking().first().getStories()) {
            names.add(story.getStory());
        }
        return names;
    }
}
