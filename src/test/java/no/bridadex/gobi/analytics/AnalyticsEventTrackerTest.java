package no.bridadex.gobi.analytics;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import no.bridadex.gobi.R;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.bus.BusProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventTrackerTest {

    @Test
    public void screenViewOnTheBackgroundBusReachesTheTracker() {
        Tracker tracker = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication())
                .newTracker(R.xml.global_tracker);
        AnalyticsEventTracker sink = new AnalyticsEventTracker(tracker);
        BusProvider.getBackgroundBus().register(sink);

        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Groups List"));
        BusProvider.getBackgroundBus().unregister(sink);

        assertEquals(1, tracker.getSentHits().size());
        Map<String, String> hit = tracker.getSentHits().get(0);
        assertEquals("screenview", hit.get("&t"));
        assertEquals("Groups List", hit.get("&cd"));
    }
}
