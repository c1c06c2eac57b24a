package no.bridadex.gobi.gui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.bus.GroupJoinEvent;
import no.bridadex.gobi.gui.launcher.activity.LauncherActivity;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.manager.invite.InviteStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jonathanfinerty.once.Once;

/** The launcher: an invite link is kept, and a signed-in user goes on to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final List<GroupJoinEvent> joins = new ArrayList<>();

    @Subscribe
    public void onGroupJoin(GroupJoinEvent event) {
        joins.add(event);
    }

    /** The store keeps its invites in a static list, which outlives the test's application. */
    @After
    public void removeTheInvites() {
        for (InviteStore.Invite invite : InviteStore.getInvites(RuntimeEnvironment.getApplication(), null)) {
            InviteStore.removeInvite(RuntimeEnvironment.getApplication(), invite);
        }
    }

    @Test
    public void anInviteLinkIsStoredAndTheSignedInUserGoesToTheMainScreenWithTokenRegistration() {
        AppDriver.signedInUser();
        AppDriver.device();
        BusProvider.getMainBus().register(this);
        Intent link = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .setData(Uri.parse("https://link.gobi.test/?action=groupAdd&username=kari&group=hikers&story_display_name=Hikers&id=42"));
        Activity main = AppDriver.follow(Robolectric.buildActivity(LauncherActivity.class, link).setup().get());
        BusProvider.getMainBus().unregister(this);

        assertTrue(main instanceof MainActivity);
        InviteStore.Invite invite = InviteStore.getInvites(main, null).get(0);
        assertEquals("hikers", invite.getGroupName());
        assertEquals("42", invite.getInviteId());
        assertEquals("Hikers", invite.getGroupTitle());
        assertTrue(Once.needToDo("deeplinkAddedToGroup"));
        assertEquals("kari", joins.get(0).user);
        assertEquals("hikers", joins.get(0).group);
        Intent service;
        boolean registration = false;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            registration |= "no.bridadex.gobi.registerIfMissing".equals(service.getAction());
        }
        assertTrue(registration);
    }
}
