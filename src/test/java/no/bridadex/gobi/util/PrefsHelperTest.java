package no.bridadex.gobi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signInIsSavedAndClearedKeepingTheUsername() {
        assertFalse(PrefsHelper.isSignedIn(context));

        PrefsHelper.saveSignIn(context, "ola", "token-1");
        assertTrue(PrefsHelper.isSignedIn(context));
        assertEquals("token-1", PrefsHelper.getToken(context));

        PrefsHelper.clearSignIn(context);
        assertFalse(PrefsHelper.isSignedIn(context));
        assertNull(PrefsHelper.getToken(context));
        assertEquals("ola", PrefsHelper.getUsername(context));
    }

    @Test
    public void userPreferencesIgnoreTheCaseOfTheName() {
        PrefsHelper.getUserPostfixPrefs(context, "Ola", "features").edit().putInt("n", 3).commit();

        assertEquals(3, PrefsHelper.getUserPostfixPrefs(context, "OLA", "features").getInt("n", 0));
        assertEquals(0, PrefsHelper.getUserPostfixPrefs(context, "kari", "features").getInt("n", 0));
        PrefsHelper.getUserPrefs(context, "Ola").edit().putInt("n", 5).commit();
        assertEquals(5, PrefsHelper.getUserPrefs(context, "ola").getInt("n", 0));
    }

    @Test(expected = IllegalArgumentException.class)
    public void userPreferencesNeedAName() {
        PrefsHelper.getUserPrefs(context, "");
    }
}
