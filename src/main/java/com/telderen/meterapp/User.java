/*
 * Holds the two fields read from a server user object; getString throws JSONException for a
 * missing key, which stops construction, so every User has both fields.
 */
package com.telderen.meterapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, as the server's "user" object describes it.
 */
public class User {
    private final String fullName;
    private final String token;

    public User(JSONObject user) throws JSONException {
        this.fullName = user.getString("full_name");
        this.token = user.getString("token");
    }

    public String getFullName() {
        return fullName;
    }

    public String getToken() {
        return token;
    }
}
