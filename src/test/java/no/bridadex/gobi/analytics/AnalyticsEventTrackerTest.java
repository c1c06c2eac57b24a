/*
 * Checks that opening a screen reaches the same tracker object the application holds: the test
 * opens Settings from the main screen and then looks through the hits that tracker recorded.
 */
package no.bridadex.gobi.analytics;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.GobiApplication;
import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.gui.main.fragment.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens the user opens reach the tracker the app made at its start. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventTrackerTest {

    @Test
    public void openingSettingsSendsItsScreenViewToTheAppsTracker() {
        MainActivity main = Screens.start(AppDriver.newUser());
        main.findViewById(R.id.ImageButton_fragmentMainListContainer_settings).performClick();
        // Waits until the Settings fragment shows, so its screen view has been sent before the
        // hits are read.
        Screens.await(main, SettingsFragment.class);

        List<Map<String, String>> hits = ((GobiApplication) main.getApplication()).getTracker().getSentHits();
        // Each hit maps keys to values, and one must be a "screenview" hit for "Settings". The
        // message prints every hit, so a failure shows what was sent.
        assertTrue(hits.toString(), hits.stream().anyMatch(hit -> "screenview".equals(hit.get("&t")) && "Settings".equals(hit.get("&cd"))));
    }
}
