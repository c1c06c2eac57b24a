/*
 * When Firebase refreshes the instance ID token, this service starts RegisterTokenService so the
 * new token is registered.
 */
package no.bridadex.gobi.notification.fcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegisterTokenService.class);
        // This action must match the one that RegisterTokenService checks.
        intent.setAction("no.bridadex.gobi.register");
        startService(intent);
    }
}
