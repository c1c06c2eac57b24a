/*
 * Checks that the app gets the user's push token registered with the server in three ways: after a
 * sign-in, at a signed-in launch, and after a token refresh. Each test drives the app, then
 * registerUntilKnown takes the service intents the app started from Robolectric's shadow
 * application and runs those aimed at RegisterTokenService by hand. It stops once the server's
 * hasValidNotificationToken check succeeds. The tests compare the list of actions it collected, in
 * the order the app started those services.
 */
package no.bridadex.gobi.notification;

import static no.bridadex.gobi.AppDriver.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.Screens;
import no.bridadex.gobi.gui.login.account.LoginFragment;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.notification.fcm.MyInstanceIDListenerService;
import no.bridadex.gobi.notification.fcm.RegisterTokenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenRegistrationTest {

    /** Runs the registration services the app started, until the server knows the user's push token. */
    static List<String> registerUntilKnown(String[] user) {
        List<String> actions = new ArrayList<>();
        // Screens.waitFor keeps calling this lambda until it returns true; each round takes at
        // most one started service off the queue, so several starts are handled over successive
        // rounds.
        Screens.waitFor(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // A started service aimed at any other class is taken off the queue and dropped
            // without being run.
            if (started != null && RegisterTokenService.class.getName().equals(started.getComponent().getClassName())) {
                actions.add(started.getAction());
                // The start id passed is the number of actions recorded so far, so the first run
                // gets 1 and the second gets 2.
                Robolectric.buildService(RegisterTokenService.class, started).create().startCommand(0, actions.size());
            }
            return hasToken(user);
        });
        return actions;
    }

    /**
     * Asks the server through the api client, with the user array's two entries and the platform
     * "ANDROID". An IOException is rethrown as an unchecked IllegalStateException so it can leave
     * the waitFor lambda.
     */
    static boolean hasToken(String[] user) {
        try {
            return api().hasValidNotificationToken(user[0], user[1], "ANDROID").execute().body().isSuccess();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aLogInRegistersThePushToken() {
        String[] me = AppDriver.newUser();
        Activity login = AppDriver.launch();
        login.findViewById(R.id.button_open_login_fragment).performClick();
        LoginFragment form = Screens.await((android.support.v4.app.FragmentActivity) login, LoginFragment.class);
        Screens.type(form.getView(), R.id.text_username_signin, me[0]);
        Screens.type(form.getView(), R.id.text_password_signin, "secret1");
        Screens.click(form.getView(), R.id.button_sign_in);
        // A sign-in must start exactly one registration, with the plain register action.
        assertEquals(List.of("no.bridadex.gobi.register"), registerUntilKnown(me));
        assertTrue(AppDriver.follow(login) instanceof MainActivity);
    }

    @Test
    public void theLauncherAsksTheServerFirstAndRegistersAMissingToken() {
        String[] me = AppDriver.signedInUser();
        AppDriver.launch();
        // At a signed-in launch the registerIfMissing action must come first, followed by one
        // plain register, before the server reports the token.
        assertEquals(List.of("no.bridadex.gobi.registerIfMissing", "no.bridadex.gobi.register"), registerUntilKnown(me));
    }

    @Test
    public void aRefreshedTokenIsRegistered() {
        AppDriver.api();
        String[] me = AppDriver.signedInUser();
        // Calls the listener's refresh callback directly, as the platform would when it issues a
        // new token.
        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
        assertEquals(List.of("no.bridadex.gobi.register"), registerUntilKnown(me));
    }
}
