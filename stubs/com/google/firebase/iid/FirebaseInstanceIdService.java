package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase instance id's service, written from the app's callers: the served
 * firebase-iid has no such class, and the app's MyInstanceIDListenerService extends it. A plain,
 * unbound Service; whoever refreshes the token starts the subclass and calls onTokenRefresh.
 */
public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
