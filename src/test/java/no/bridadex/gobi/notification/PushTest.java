/*
 * Delivers Firebase messages straight to MyFcmListenerService and inspects the shadow
 * NotificationManager. Pushes of the same story update are merged into one counted notification,
 * while pending and general pushes get their own. Opening MainActivity from the pending
 * notification's intent clears the story and pending notifications. With the main screen in front,
 * only a general push still shows, and a user whose notifications are turned off sees none.
 */
package no.bridadex.gobi.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.gui.ownedstories.OwnedStoriesFragment;
import no.bridadex.gobi.notification.fcm.MyFcmListenerService;
import no.bridadex.gobi.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** A push as the messaging service hands it over: category "notification", a type and more data. */
    static void push(String type, String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        data.put("category", "notification");
        data.put("type", type);
        // keysAndValues holds key and value pairs; an odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage("gobi", data));
        // Idles so that any work the service queued has posted its notification before the checks.
        AppDriver.idle();
    }

    static ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    static String text(Notification notification) {
        // Reads the notification's main text from EXTRA_TEXT.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void eachPushPostsItsNotificationUnlessTheMainScreenIsInFront() {
        AppDriver.api();
        AppDriver.signedInUser();
        push("storyUpdate", "storyName", "Beach");
        // Both Beach pushes land on tag storyUpdate with id 0, so one notification shows the count
        // "(2)".
        push("storyUpdate", "storyName", "Beach");
        push("pendingImage", "body", "Market");
        push("replied", "title", "Ann replied", "body", "Nice view!");
        assertEquals("New posts in Beach (2)", text(notifications().getNotification("no.bridadex.gobi.storyUpdate", 0)));
        Notification pending = notifications().getNotification("no.bridadex.gobi.pending", 1);
        assertEquals("New posts in Market wait for your approval", text(pending));
        // The replied push is found by its "general" channel, not by tag.
        Notification general = notifications().getAllNotifications().stream()
                .filter(n -> "general".equals(n.getChannelId())).findFirst().get();
        assertEquals("Ann replied", general.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nice view!", text(general));

        // Tapping the pending one opens the stories to moderate; the main screen clears the rest.
        Intent open = shadowOf(pending.contentIntent).getSavedIntent();
        AppDriver.device();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Screens.await(main, OwnedStoriesFragment.class);
        assertNull(notifications().getNotification("no.bridadex.gobi.storyUpdate", 0));
        assertNull(notifications().getNotification("no.bridadex.gobi.pending", 1));
        // With the main screen in front, it stops story and pending pushes from showing.
        push("storyUpdate", "storyName", "Beach");
        push("pendingImage", "body", "Market");
        // Only the general notification from before remains; the two new pushes added nothing.
        assertEquals(1, notifications().size());
    }

    @Test
    public void withNotificationsTurnedOffAPushShowsNothing() {
        String[] me = AppDriver.signedInUser();
        // With these settings for the signed-in user, neither the storyUpdate push nor the
        // generalTitleBody push posts anything.
        PrefsHelper.setNotifications(RuntimeEnvironment.getApplication(), me[0], true, false);
        push("storyUpdate", "storyName", "Beach");
        push("generalTitleBody", "title", "Hello", "body", "News");
        assertTrue(notifications().getAllNotifications().isEmpty());
    }
}
