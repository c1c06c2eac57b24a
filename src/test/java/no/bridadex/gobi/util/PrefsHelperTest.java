/*
 * Checks PrefsHelper against Robolectric's application context. Clearing the sign-in keeps the
 * username, per-user preferences share one store whatever the case of the name, and an empty name
 * throws IllegalArgumentException.
 */
package no.bridadex.gobi.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logOutKeepsTheUsername() {
        PrefsHelper.saveSignIn(context, "ola", "token-1");
        PrefsHelper.clearSignIn(context);
        assertEquals("ola", PrefsHelper.getUsername(context));
    }

    @Test
    public void userPreferencesIgnoreTheCaseOfTheName() {
        // commit writes synchronously, so the reads that follow see the value.
        PrefsHelper.getUserPostfixPrefs(context, "Ola", "features").edit().putInt("n", 3).commit();

        assertEquals(3, PrefsHelper.getUserPostfixPrefs(context, "OLA", "features").getInt("n", 0));
        // A different name has its own store, so the key is missing and the default 0 comes back.
        assertEquals(0, PrefsHelper.getUserPostfixPrefs(context, "kari", "features").getInt("n", 0));
        PrefsHelper.getUserPrefs(context, "Ola").edit().putInt("n", 5).commit();
        assertEquals(5, PrefsHelper.getUserPrefs(context, "ola").getInt("n", 0));
    }

    @Test(expected = IllegalArgumentException.class)
    public void userPreferencesNeedAName() {
        PrefsHelper.getUserPrefs(context, "");
    }
}
