/*
 * Stand-in for Firebase's instance id (the push service): hands out one token per process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /**
     * Never null here, unlike Firebase, whose token may be null until ready.
     */
    public String getToken() {
        return token;
    }
}
