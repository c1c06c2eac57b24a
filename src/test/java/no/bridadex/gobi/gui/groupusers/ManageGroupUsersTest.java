package no.bridadex.gobi.gui.groupusers;

import static no.bridadex.gobi.AppDriver.api;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.api.model.GroupMember;
import no.bridadex.gobi.api.model.MembersAndRequestersInGroupData;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.gui.story.StorySettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManageGroupUsersTest {

    /** Members, then " / ", then requesters, as the server has them. */
    static String people(String[] user, String story) {
        try {
            // The owner's credentials fetch both the member list and the request list for the
            // story.
            MembersAndRequestersInGroupData data = api().getMembersAndRequesters(user[0], user[1], story).execute().body().getData();
            StringBuilder out = new StringBuilder();
            for (GroupMember m : data.getUsers()) {
                // Each member name is followed by a space, so the members part ends in a space
                // before the slash.
                out.append(m.getUsername()).append(' ');
            }
            out.append("/");
            for (GroupMember m : data.getRequesters()) {
                // The example "me dan / eve" has members me and dan and requester eve. With no
                // requesters the string ends in "/", which the test relies on at 548.
                out.append(' ').append(m.getUsername());
            }
            return out.toString();
        } catch (IOException e) {
            // Turns the checked IOException into an unchecked one, so people() can be called
            // inside waitFor's condition.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void requestersAreAcceptedOrDeniedAndAMemberIsRemoved() throws IOException {
        String[] me = AppDriver.newUser();
        String[] dan = AppDriver.newUser();
        String[] eve = AppDriver.newUser();
        String[] fay = AppDriver.newUser();
        // A private story (the app creates open ones only): Dan knows the codeword, Eve and Fay ask.
        String clubName = Screens.unique("Club");
        // The codeword "pw" makes the story private. Dan joins with it at once, while Eve and Fay
        // only send join requests.
        String club = api().createStory(me[0], me[1], clubName, "pw", "0", "0").execute().body().getStory();
        api().addStoryWithCodeword(dan[0], dan[1], club, "pw").execute();
        api().requestToJoin(eve[0], eve[1], club).execute();
        api().requestToJoin(fay[0], fay[1], club).execute();
        MainActivity main = Screens.start(me);

        StorySettingsFragment settings = Screens.storySettings(main, clubName);
        Screens.click(settings.getView(), R.id.customFontButton_admin_stories_see_members);
        ManageGroupUsersFragment users = Screens.await(main, ManageGroupUsersFragment.class);
        RecyclerView list = users.getView().findViewById(R.id.recyclerView_fragment_manage_group_users);
        // Waits until the list has loaded far enough to hold the last requester.
        Screens.row(list, fay[0]);
        // Member rows show the name's first letter in a circle beside it.
        assertEquals(Arrays.asList("Requests to join", eve[0], fay[0], "Members", "u", me[0], "u", dan[0]), AppDriver.texts(list));
        int kick = R.id.imageButton_list_item_manage_group_users_members_kick;
        // The owner's own member row has no kick button.
        assertEquals(View.GONE, Screens.row(list, me[0]).findViewById(kick).getVisibility());

        Screens.row(list, eve[0]).findViewById(R.id.imageButton_list_item_manage_group_users_request_accept).performClick();
        // Accepting Eve makes her a member on the server, listed after the other two, and Fay is
        // still asking.
        Screens.waitFor(() -> people(me, club).equals(me[0] + " " + dan[0] + " " + eve[0] + " / " + fay[0]));
        Screens.row(list, fay[0]).findViewById(R.id.imageButton_list_item_manage_group_users_request_deny).performClick();
        Screens.waitFor(() -> people(me, club).endsWith("/"));
        Screens.row(list, dan[0]).findViewById(kick).performClick();
        // Kicking asks for confirmation in a dialog tagged "delete_" plus the member's name.
        Screens.confirm(main, "delete_" + dan[0]);
        Screens.waitFor(() -> people(me, club).equals(me[0] + " " + eve[0] + " /"));
        // The list reloads from the server after each change.
        Screens.waitFor(() -> {
            // Layout runs again on each round, so the rows match the reloaded data. With no
            // requesters left, the "Requests to join" header is gone.
            Screens.layout(list);
            return AppDriver.texts(list).equals(Arrays.asList("Members", "u", me[0], "u", eve[0]));
        });
    }
}
