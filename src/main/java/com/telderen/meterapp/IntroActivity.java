/*
 * Decides when it is created whether to sign in silently with a stored token or to wait for the
 * form. Every attempt goes to the shared MeterAPI with this activity as the listener, and all of
 * them end in onLogin. On success onLogin stores the user's token, turns the intro off and moves
 * on to MainActivity; on failure it shows the form again. The preferences it writes are what let
 * the next launch skip the form.
 */
package com.telderen.meterapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;

/**
 * Sign-in screen: signs in with the saved token, or with email and password, or signs up.
 */
public class IntroActivity extends AppCompatActivity implements MeterAPI.MeterAPIListener {

    /**
     * Hidden while the saved token is tried, and made visible again by onLogin if that sign-in
     * fails.
     */
    private View form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        form = findViewById(R.id.introForm);

        SharedPreferences sharedPref = getSharedPreferences(MeterConfig.PREFS_FILE, Context.MODE_PRIVATE);
        String token = sharedPref.getString(MeterConfig.PREF_TOKEN, null);
        // The intro flag defaults to true, so a first launch shows the form even when a token is
        // stored; both conditions must hold for a silent sign-in.
        if (!sharedPref.getBoolean(MeterConfig.PREF_SHOW_INTRO, true) && token != null) {
            form.setVisibility(View.INVISIBLE);
            MeterAPI.getInstance(this).loginWithMeterToken(token, this);
        }

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeterAPI.getInstance(IntroActivity.this).loginWithEmail(text(R.id.emailField),
                        text(R.id.passwordField), IntroActivity.this);
            }
        });
        findViewById(R.id.signupButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeterAPI.getInstance(IntroActivity.this).registerUser(text(R.id.firstNameField),
                        text(R.id.lastNameField), text(R.id.emailField), text(R.id.passwordField),
                        IntroActivity.this);
            }
        });
    }

    /**
     * Reads the field's current text; an empty field gives an empty string, which is passed on
     * unchanged.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    @Override
    public void onResponse(JSONArray users) {
    }

    @Override
    public void onLogin(boolean success) {
        if (success) {
            SharedPreferences.Editor editor = getSharedPreferences(MeterConfig.PREFS_FILE, Context.MODE_PRIVATE).edit();
            editor.putString(MeterConfig.PREF_TOKEN, MeterAPI.getInstance(this).getUser().getToken());
            editor.putBoolean(MeterConfig.PREF_SHOW_INTRO, false);
            // commit writes synchronously, so the token and the flag are stored before
            // MainActivity starts; finish keeps the sign-in screen out of the back stack.
            editor.commit();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            form.setVisibility(View.VISIBLE);
        }
    }
}
