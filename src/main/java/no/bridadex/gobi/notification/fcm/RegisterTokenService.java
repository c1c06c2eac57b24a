/*
 * An IntentService that runs one of two actions on its worker thread. "register" fetches the
 * current Firebase token, clears the sent-to-server flag and, if the user is signed in, enqueues a
 * server call with the stored username and session token. The service is itself the callback for
 * that call and sets the flag back to true on success. "registerIfMissing" asks the server whether
 * a valid Android token exists and restarts registration through NotificationHelper when the
 * status is "invalid".
 */
package no.bridadex.gobi.notification.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import timber.log.Timber;

import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.call.CallbackAdapter;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.notification.NotificationHelper;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.callback.LoggingCallback;

import retrofit.Callback;

import retrofit2.Response;

public class RegisterTokenService extends IntentService implements Callback<Result> {

    public RegisterTokenService() {
        super("RegisterTokenService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d("onHandleIntent invoked");

        // A null intent is logged and ignored.
        if (intent == null) {
            Timber.e("Got null intent in RegisterTokenService");
            return;
        }

        if ("no.bridadex.gobi.register".equals(intent.getAction())) {
            Timber.d("Registering for notifications.");

            try {
                FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                String token = instanceId.getToken();
                Timber.d("Refreshed token received");

                try {
                    // The flag is cleared before sending, so it is true only after the server
                    // confirms this token. A failure to write it is logged and registration goes
                    // on.
                    PrefsHelper.putBoolean(this, "notificationTokenSentToServer", false);
                } catch (Exception e) {
                    Timber.e("Failed to set preference %s", "notificationTokenSentToServer");
                }

                sendTokenIfEnabled(token);
            } catch (Exception e) {
                Timber.e(e, "Failed to register");
            }
        } else if ("no.bridadex.gobi.registerIfMissing".equals(intent.getAction())) {
            registerIfMissing();
        } else {
            Timber.w("Unknown action: %s", intent.getAction());
        }
    }

    private void sendTokenIfEnabled(String refreshedToken) {
        // When no user is signed in, the token is not sent and the flag stays false.
        if (PrefsHelper.isSignedIn(this)) {
            sendTokenToServer(refreshedToken);
        }
    }

    private void sendTokenToServer(String refreshedToken) {
        final String userName = PrefsHelper.getUsername(this);
        String token = PrefsHelper.getToken(this);

        // Either empty value stops the call. The log shows the username but only whether the
        // session token is empty.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(token)) {
            Timber.w("register: Token or username is empty in register! Username: %s, Token: %s", userName, TextUtils.isEmpty(token) ? "<empty>" : "<hidden>");

            return;
        }

        // The call runs asynchronously and its result comes back to success or failure on this
        // service.
        CallbackAdapter.enqueue(ApiClient.getService().registerNotificationToken(userName, token, refreshedToken), this);
    }

    private void registerIfMissing() {
        final String userName = PrefsHelper.getUsername(this);
        String token = PrefsHelper.getToken(this);

        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(token)) {
            Timber.w("registerIfMissing: Token or username is empty in register! Username: %s, Token %s", userName, TextUtils.isEmpty(token) ? "<empty>" : "<hidden>");
            return;
        }

        // Only success is overridden here, so failures get LoggingCallback's own handling.
        Callback<Result> callback = new LoggingCallback<Result>() {
            @Override
            public void success(Result result, Response response) {
                onRegisterIfMissingResult(result, response);
            }

            public void onRegisterIfMissingResult(Result result, Response response) {
                // Comparing from the constant side treats a null status as valid rather than
                // throwing.
                if ("invalid".equals(result.getStatus())) {
                    NotificationHelper.startTokenRegistration(RegisterTokenService.this);
                } else {
                    Timber.d("RegisterIfMissing returned result: %s", result.getStatus());
                }
            }
        };

        // "ANDROID" is sent as the platform the server should check the token for.
        CallbackAdapter.enqueue(ApiClient.getService().hasValidNotificationToken(userName, token, "ANDROID"), callback);
    }

    public void success(Result result, Response response) {
        handleRegisterResult(result, response);
    }

    public void handleRegisterResult(Result result, Response response) {
        // A result that is not a success leaves the flag false, so a later registerIfMissing check
        // can trigger registration again.
        if (result.isSuccess()) {
            PrefsHelper.putBoolean(this, "notificationTokenSentToServer", true);
            Timber.d("Registered for notifications");
        }
    }

    @Override
    public void failure(Throwable error) {
    }
}
