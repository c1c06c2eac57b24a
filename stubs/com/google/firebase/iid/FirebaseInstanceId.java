package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase instance id, written from the app's callers: the served firebase-iid has
 * no FirebaseInstanceIdService, which the app's MyInstanceIDListenerService extends, and its tokens
 * need Google's servers. The source of this install's push token: made once per process, then
 * the same.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
