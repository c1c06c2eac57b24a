package no.bridadex.gobi.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import no.bridadex.gobi.bus.event.StoryCountEvent;
import no.bridadex.gobi.bus.events.PendingChangedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusProviderTest {

    static class JoinListener {
        GroupJoinEvent received;

        @Subscribe
        public void onJoin(GroupJoinEvent event) {
            received = event;
        }
    }

    static class CountListener {
        final List<Object> received = new ArrayList<>();

        @Subscribe
        public void onPendingChanged(PendingChangedEvent event) {
            received.add(event);
        }

        @Subscribe
        public void onTabNotification(TabNotificationUpdatedEvent event) {
            received.add(event);
        }
    }

    @Test
    public void postedEventReachesRegisteredSubscribersOnly() {
        JoinListener registered = new JoinListener();
        JoinListener unregistered = new JoinListener();
        JoinListener neverRegistered = new JoinListener();
        BusProvider.EventBus bus = BusProvider.getMainBus();
        bus.register(registered);
        bus.register(unregistered);
        bus.unregister(unregistered);

        GroupJoinEvent event = new GroupJoinEvent("kari", "hikers", "7");
        bus.post(event);
        bus.unregister(registered);

        assertEquals(event, registered.received);
        assertNull(unregistered.received);
        assertNull(neverRegistered.received);
    }

    @Test
    public void countEventsReachSubscribersOfTheEventsTheyExtend() {
        CountListener listener = new CountListener();
        BusProvider.EventBus bus = BusProvider.getMainBus();
        bus.register(listener);

        StoryCountEvent storyCount = new StoryCountEvent("hikers", 3);
        ElementCountEvent elementCount = new ElementCountEvent(5, 2);
        bus.post(storyCount);
        bus.post(elementCount);
        bus.unregister(listener);

        assertEquals(2, listener.received.size());
        assertEquals(storyCount, listener.received.get(0));
        assertEquals(elementCount, listener.received.get(1));
    }
}
