package no.bridadex.gobi.gui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import no.bridadex.gobi.AppDriver;
import no.bridadex.gobi.R;
import no.bridadex.gobi.gui.Ui;
import no.bridadex.gobi.gui.demo.DemoActivity;
import no.bridadex.gobi.gui.login.account.LoginFragment;
import no.bridadex.gobi.gui.login.account.SignUpFragment;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The log-in screen: sign up, the onboarding after it, log in and password reset. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The activity the launch returned; each test starts from it.
     */
    private FragmentActivity login;

    @Before
    public void openTheLoginScreen() {
        login = (FragmentActivity) AppDriver.launch();
    }

    /**
     * Clicks the page's button and idles so the fragment transaction runs. Returns the added
     * fragment of that type, or null.
     */
    private Fragment page(int button, Class<? extends Fragment> type) {
        login.findViewById(button).performClick();
        AppDriver.idle();
        return Ui.fragment(login, type);
    }

    private void fillSignUp(Fragment page, String name, String email) {
        Ui.type(page, R.id.text_username, name);
        // The same password the log-in tests use for users made by AppDriver.newUser.
        Ui.type(page, R.id.text_password, "secret1");
        Ui.type(page, R.id.text_email, email);
    }

    private void logIn(Fragment page, String name, String password) {
        Ui.type(page, R.id.text_username_signin, name);
        Ui.type(page, R.id.text_password_signin, password);
        Ui.click(page, R.id.button_sign_in);
    }

    @Test
    public void signUpStoresTheSignInAndTheThreeOnboardingSlidesLeadToTheMainScreen() {
        Fragment page = page(R.id.button_open_signup_fragment, SignUpFragment.class);
        // A random name, so the sign-up never meets a name already on the server.
        String name = "n" + java.util.UUID.randomUUID().toString().substring(0, 8);
        fillSignUp(page, name, name + "@example.org");
        Ui.click(page, R.id.checkBox_fragmentSignUp_terms);
        Ui.click(page, R.id.button_sign_up);
        // Signing up finishes the login activity. Only after that are the name and sign-in flag
        // read back.
        AppDriver.idleUntil(login::isFinishing);
        assertEquals(name, PrefsHelper.getUsername(login));
        assertTrue(PrefsHelper.isSignedIn(login));

        // follow returns the activity the login screen started: the onboarding.
        Activity demo = AppDriver.follow(login);
        assertTrue(demo instanceof DemoActivity);
        ViewPager slides = demo.findViewById(R.id.demo_view_pager);
        // Each button moves the pager one slide on (0 to 1, 1 to 2). The third button leaves for
        // the main screen.
        demo.findViewById(R.id.send1).performClick();
        AppDriver.idle();
        assertEquals(1, slides.getCurrentItem());
        demo.findViewById(R.id.next2).performClick();
        AppDriver.idle();
        assertEquals(2, slides.getCurrentItem());
        demo.findViewById(R.id.next3).performClick();
        assertTrue(AppDriver.follow(demo) instanceof MainActivity);
    }

    @Test
    public void theSignUpFormRejectsAnEmptyFieldAndABadEmailWithoutSending() {
        Fragment page = page(R.id.button_open_signup_fragment, SignUpFragment.class);
        // The sign-up button stays disabled until the terms box is ticked.
        assertFalse(page.getView().findViewById(R.id.button_sign_up).isEnabled());
        Ui.click(page, R.id.checkBox_fragmentSignUp_terms);

        fillSignUp(page, "", "formcheck@example.org");
        Ui.click(page, R.id.button_sign_up);
        // An empty name gets the length error, formatted with 0 and 2.
        assertEquals(login.getString(R.string.invalid_username_length, 0, 2), Ui.error(page, R.id.text_username));

        for (String bad : new String[] {"formcheck.example.org", "form@check", "a@b@c.org", "@example.org", "form check@example.org"}) {
            fillSignUp(page, "formcheck", bad);
            Ui.click(page, R.id.button_sign_up);
            // The bad address is the assertion message, so a failure names the address that
            // slipped through.
            assertEquals(bad, login.getString(R.string.invalid_email_format), Ui.error(page, R.id.text_email));
        }
        // Idling lets any sent request finish. The screen staying open with no stored sign-in
        // shows no sign-up went through.
        AppDriver.idle();
        assertFalse(login.isFinishing());
        assertFalse(PrefsHelper.isSignedIn(login));
    }

    @Test
    public void logInWithTheRightPasswordOpensTheMainScreen() {
        String[] user = AppDriver.newUser();
        logIn(page(R.id.button_open_login_fragment, LoginFragment.class), user[0], "secret1");
        AppDriver.idleUntil(login::isFinishing);
        // The token the server gave at log-in is stored, and it equals the one from newUser.
        assertEquals(user[1], PrefsHelper.getToken(login));
        assertTrue(AppDriver.follow(login) instanceof MainActivity);
    }

    @Test
    public void aWrongPasswordShowsTheServersAnswerAndBackClosesTheDialog() {
        String[] user = AppDriver.newUser();
        Fragment page = page(R.id.button_open_login_fragment, LoginFragment.class);
        logIn(page, user[0], "wrong-one");
        AppDriver.idleUntil(() -> login.getString(R.string.error_wrong_password).equals(ShadowToast.getTextOfLatestToast()));
        // A name that does not exist on the server gets a different toast from a wrong password.
        logIn(page, "nobody-" + user[0], "secret1");
        AppDriver.idleUntil(() -> login.getString(R.string.user_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(PrefsHelper.isSignedIn(login));

        Ui.click(page, R.id.button_login_back);
        // The back button removes the combined log-in and sign-up fragment.
        assertNull(Ui.fragment(login, "loginSignupCombined"));
    }

    @Test
    public void theNewUserButtonOnTheLogInPageTurnsToTheSignUpPage() {
        Fragment page = page(R.id.button_open_login_fragment, LoginFragment.class);
        ViewPager pager = Ui.fragment(login, "loginSignupCombined").getView().findViewById(R.id.viewPager_fragment_login_signup_combined_signup);
        // Page 1 of the combined pager is log-in and page 0 is sign-up. The new user button only
        // turns the pager and adds no fragment.
        assertEquals(1, pager.getCurrentItem());
        Ui.click(page, R.id.button_new_user);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1, login.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void resetPasswordSendsTheRequestAndShowsTheResult() {
        String[] user = AppDriver.newUser();
        Fragment page = page(R.id.button_open_login_fragment, LoginFragment.class);
        Ui.type(page, R.id.text_username_signin, user[0]);
        Ui.click(page, R.id.button_forgot_password);
        Fragment dialog = Ui.fragment(login, "dialog_resetPassword");
        // The reset dialog is filled in with the name already typed on the log-in page.
        assertEquals(user[0], Ui.text(dialog, R.id.resetPassword_username));
        Ui.type(dialog, R.id.resetPassword_email, user[0] + "@example.org");
        Ui.click(dialog, R.id.dialog_button_ok);
        AppDriver.idleUntil(() -> Ui.fragment(login, "dialog_emailSent") != null);
        // With the user's own address the mail is sent, and the reset dialog closes as the "sent"
        // dialog opens.
        assertNull(Ui.fragment(login, "dialog_resetPassword"));

        Ui.click(page, R.id.button_forgot_password);
        dialog = Ui.fragment(login, "dialog_resetPassword");
        // An address other than the user's gives the "failed" dialog, and the reset dialog stays
        // open for another try.
        Ui.type(dialog, R.id.resetPassword_email, "someone.else@example.org");
        Ui.click(dialog, R.id.dialog_button_ok);
        AppDriver.idleUntil(() -> Ui.fragment(login, "dialog_emailFailed") != null);
        assertNotNull(Ui.fragment(login, "dialog_resetPassword"));
    }
}
