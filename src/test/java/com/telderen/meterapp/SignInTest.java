/*
 * Drives IntroActivity and the profile tab against the local MeterServer. Each test creates
 * accounts there, clicks the real buttons and then polls with waitFor, because answers come back
 * on the main looper only while it runs. Success is read from the next started activity and the
 * stored preferences; failure is read from the latest toast and from no activity being started.
 * The stored token and intro flag decide how IntroActivity starts, so tests that want the silent
 * path write them before the activity is created.
 */
package com.telderen.meterapp;

import static com.telderen.meterapp.TestSupport.prefs;
import static com.telderen.meterapp.TestSupport.server;
import static com.telderen.meterapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import java.util.concurrent.Callable;

import meterserver.MeterServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        // Clears the shared MeterAPI and SensorManager, so a user signed in by an earlier test
        // does not carry over.
        TestSupport.reset();
    }

    private static void type(IntroActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Peeks first so that polling does not consume the intent, then takes it, so a later
     * getNextStartedActivity call in the same test sees nothing.
     */
    private static Intent waitForNextActivity(final IntroActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String waitForToast() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void emailSignInSavesTokenAndOpensMain() throws Exception {
        // The account is created directly on the server, so only the login path is exercised.
        MeterServer.Account account = server.register("Ann", "Lee", "ann@example.org", "pw1");
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        type(activity, R.id.emailField, "ann@example.org");
        type(activity, R.id.passwordField, "pw1");
        activity.findViewById(R.id.loginButton).performClick();

        assertEquals(MainActivity.class.getName(), waitForNextActivity(activity).getComponent().getClassName());
        // The stored token must be the one the server issued for this account.
        assertEquals(account.token, prefs().getString(MeterConfig.PREF_TOKEN, null));
        assertFalse(prefs().getBoolean(MeterConfig.PREF_SHOW_INTRO, true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsLoginFailedAndStays() throws Exception {
        server.register("Bo", "Ray", "bo@example.org", "right");
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        type(activity, R.id.emailField, "bo@example.org");
        type(activity, R.id.passwordField, "wrong");
        activity.findViewById(R.id.loginButton).performClick();

        assertEquals("Login failed", waitForToast());
        // null means IntroActivity started nothing after the failed login.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signUpSignsIn() throws Exception {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        type(activity, R.id.firstNameField, "Cy");
        type(activity, R.id.lastNameField, "Moss");
        type(activity, R.id.emailField, "cy@example.org");
        type(activity, R.id.passwordField, "pw");
        activity.findViewById(R.id.signupButton).performClick();

        assertEquals(MainActivity.class.getName(), waitForNextActivity(activity).getComponent().getClassName());
        User user = MeterAPI.getInstance(activity).getUser();
        // The full name is the first name and the last name joined by a space.
        assertEquals("Cy Moss", user.getFullName());
        assertEquals(user.getToken(), prefs().getString(MeterConfig.PREF_TOKEN, null));

        // Clearing the stored token and flag keeps the second IntroActivity from signing in
        // silently when it starts.
        prefs().edit().clear().commit();
        IntroActivity again = Robolectric.setupActivity(IntroActivity.class);
        type(again, R.id.emailField, "cy@example.org");
        // Only the email is filled in, and that address is already registered, so the server
        // refuses and the signup failure toast is expected.
        again.findViewById(R.id.signupButton).performClick();
        assertEquals("Signup failed. Please try again.", waitForToast());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void savedTokenSignsInAtStartWithoutTheForm() throws Exception {
        MeterServer.Account account = server.register("Di", "Orr", "di@example.org", "pw");
        prefs().edit().putString(MeterConfig.PREF_TOKEN, account.token)
                .putBoolean(MeterConfig.PREF_SHOW_INTRO, false).commit();
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        // Checked right after creation, before waitFor delivers the login answer, so the form is
        // hidden while the saved token is tried.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.introForm).getVisibility());

        assertEquals(MainActivity.class.getName(), waitForNextActivity(activity).getComponent().getClassName());
        // The user comes from the server's answer to the token, not from the stored preferences.
        assertEquals("Di Orr", MeterAPI.getInstance(activity).getUser().getFullName());
    }

    @Test
    public void refusedSavedTokenShowsTheForm() throws Exception {
        // The server never issued this token, so the silent sign-in fails.
        prefs().edit().putString(MeterConfig.PREF_TOKEN, "stale")
                .putBoolean(MeterConfig.PREF_SHOW_INTRO, false).commit();
        final IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.introForm).getVisibility() == View.VISIBLE;
            }
        });
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void providerTokensFindOrCreateTheirUser() throws Exception {
        final MeterAPI api = MeterAPI.getInstance(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous listener set a flag that the test can read and
        // reset.
        final boolean[] done = new boolean[1];
        MeterAPI.MeterAPIListener listener = new MeterAPI.MeterAPIListener() {
            public void onResponse(JSONArray users) {
            }

            public void onLogin(boolean success) {
                done[0] = success;
            }
        };
        Callable<Boolean> signedIn = new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        };

        api.loginWithFacebookToken("fb-token", listener);
        waitFor(signedIn);
        String facebookUser = api.getUser().getToken();
        // Reset before each call, so waitFor waits for the new answer instead of returning at once
        // on the previous one.
        done[0] = false;
        api.loginWithLinkedInToken("li-token", listener);
        waitFor(signedIn);
        // A LinkedIn token gives a different user from the Facebook one.
        assertFalse(facebookUser.equals(api.getUser().getToken()));
        done[0] = false;
        api.loginWithFacebookToken("fb-token", listener);
        waitFor(signedIn);
        // Signing in again with the same Facebook token finds the user from the first call instead
        // of creating a new one.
        assertEquals(facebookUser, api.getUser().getToken());
    }

    @Test
    public void logOutClearsTokenAndShowsIntro() throws Exception {
        MeterServer.Account account = TestSupport.signIn("Eve");
        // The token and flag match a signed-in state, so MainActivity opens as it would after a
        // successful login.
        prefs().edit().putString(MeterConfig.PREF_TOKEN, account.token)
                .putBoolean(MeterConfig.PREF_SHOW_INTRO, false).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.tabProfileButton).performClick();
        // Running the main looper commits the fragment transaction posted by the tab click, so the
        // profile view exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(account.fullName,
                ((TextView) main.findViewById(R.id.fullNameView)).getText().toString());

        main.findViewById(R.id.logoutButton).performClick();
        // Checked without waiting, so logout must finish all of this before the click returns.
        assertNull(prefs().getString(MeterConfig.PREF_TOKEN, null));
        assertTrue(prefs().getBoolean(MeterConfig.PREF_SHOW_INTRO, false));
        assertNull(MeterAPI.getInstance(main).getUser());
        assertEquals(IntroActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
