package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase instance id (Firebase instance id can't be had here), written from the
 * app's callers: the source of this install's push token. The token is made once per process and
 * then stays the same.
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
