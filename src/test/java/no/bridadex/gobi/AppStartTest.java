/*
 * Launches the app through AppDriver, once signed out and once signed in, and checks which screen
 * it ends on.
 */
package no.bridadex.gobi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import no.bridadex.gobi.gui.login.activity.LoginActivity;
import no.bridadex.gobi.gui.main.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's two routes from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void signedOutTheLauncherOpensTheLoginScreen() {
        assertTrue(AppDriver.launch() instanceof LoginActivity);
    }

    @Test
    public void signedInTheLauncherOpensTheMainScreenWithTheStoryList() {
        // Stores a newly signed-up user on the device first.
        AppDriver.signedInUser();
        Activity main = AppDriver.launch();
        assertTrue(main instanceof MainActivity);
        // Waits up to 60 seconds for server data to show this text.
        AppDriver.idleUntil(() -> AppDriver.texts(main).contains("Create a story"));
    }
}
