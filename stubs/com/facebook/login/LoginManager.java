/*
 * Stand-in for Facebook's LoginManager (a sign-in service): the app only logs out through it.
 */
package com.facebook.login;

/**
 * logOut does nothing here, unlike the Facebook SDK, which signs the user out.
 */
public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void logOut() {
    }
}
