/*
 * Entry screen that sends a user either straight to the main screen or through login and sign-up.
 * A stored sign-in goes directly to openMainActivity; otherwise two buttons open one combined
 * dialog on its login or sign-up tab, and the dialog's fragments report back through the
 * LoginListener and SignUpListener callbacks here. A finished login leads to MainActivity and a
 * new account to DemoActivity, each after starting notification token registration and finishing
 * this activity. A screen view event is posted on each resume and each dialog dismissal.
 */
package no.bridadex.gobi.gui.login.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import timber.log.Timber;
import no.bridadex.gobi.R;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import no.bridadex.gobi.dialog.FullScreenDialogFragment;
import no.bridadex.gobi.gui.demo.DemoActivity;
import no.bridadex.gobi.gui.login.account.LoginFragment;
import no.bridadex.gobi.gui.login.account.LoginSignUpFragment;
import no.bridadex.gobi.gui.login.account.SignUpFragment;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.notification.NotificationHelper;
import no.bridadex.gobi.tracking.FirstOpenTracker;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.sticker.FontManager;
import no.bridadex.gobi.view.CustomFontButton;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, FullScreenDialogFragment.OnDismissListener, LoginFragment.LoginListener, SignUpFragment.SignUpListener {

    private CustomFontButton loginButton;
    private CustomFontButton signupButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // PrefsHelper keeps the sign-in state across launches, so a signed-in user is forwarded at
        // once.
        if (PrefsHelper.isSignedIn(this)) {
            Timber.d("Already logged in");

            openMainActivity();
        }

        setContentView(R.layout.activity_login);
        loginButton = findViewById(R.id.button_open_login_fragment);
        signupButton = findViewById(R.id.button_open_signup_fragment);
        signupButton.setTypeface(FontManager.INSTANCE.getTypeface(this, "proximanovasoft-regular.otf"));
        loginButton.setTypeface(FontManager.INSTANCE.getTypeface(this, "proximanovasoft-regular.otf"));
        // This activity is the one click listener for both buttons; onClick tells them apart by
        // reference.
        loginButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);

        // The check only warns with a toast and a log of the returned state code; the buttons stay
        // usable either way.
        int googlePlayServicesState = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (googlePlayServicesState == ConnectionResult.SUCCESS) {
            Timber.i("Google Play Services are available");

        } else {
            Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
            Timber.w("Google Play Services are not available. Code: %d", googlePlayServicesState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Launcher"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 200 is handled, and only a result other than RESULT_OK shows the
        // warning toast.
        if (requestCode == 200 && resultCode != RESULT_OK) {
            Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoginRequested(String userEmail, String userPassword) {
        // The new-user button on the dialog's login page turns it to the sign-up page (tab 0).
        ViewPager pages = getSupportFragmentManager().findFragmentByTag("loginSignupCombined").getView()
                .findViewById(R.id.viewPager_fragment_login_signup_combined_signup);
        pages.setCurrentItem(0);
    }

    @Override
    public void onLoginSucceeded() {
        openMainActivity();
    }

    @Override
    public void onAccountCreated() {
        // A new account registers its first open and ends on DemoActivity instead of MainActivity.
        FirstOpenTracker.registerFirstOpen(this);

        NotificationHelper.startTokenRegistration(this);
        // finish() right after the launch takes the login screen off the back stack.
        TaskStackBuilder.create((Context) this).addNextIntent(new Intent(this, DemoActivity.class)).startActivities();
        finish();
    }

    /**
     * Shared by the stored sign-in path in onCreate and by onLoginSucceeded.
     */
    private void openMainActivity() {
        NotificationHelper.startTokenRegistration(this);

        TaskStackBuilder.create((Context) this).addNextIntent(new Intent(this, MainActivity.class)).startActivities();
        finish();
    }

    @Override
    public void onDismissed(FullScreenDialogFragment dialogFragment) {
        // Closing the dialog counts as a return to the launcher screen and posts the same event as
        // onResume.
        BusProvider.getBackgroundBus().post(new ScreenViewEvent("Launcher"));
    }

    @Override
    public void onClick(View v) {
        // The login button opens the dialog on tab 1 and the sign-up button on tab 0, the tab the
        // new-user button also turns to.
        if (v == loginButton) {
            showLoginSignupDialog(1);
        } else if (v == signupButton) {
            showLoginSignupDialog(0);
        }
    }

    private void showLoginSignupDialog(int initialTab) {
        // onLoginRequested looks the dialog up by this same tag, so the two must match.
        LoginSignUpFragment.newInstance(initialTab).show(getSupportFragmentManager(), "loginSignupCombined");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown on this screen.
        return false;
    }
}
