/*
 * Gathers what every test class needs: one MeterServer, started when this class is first used; a
 * reset of the app's static singletons between tests; the app's preference file; a shortcut that
 * makes a fresh server account the current user; and a polling loop that runs the main looper.
 * Server answers reach the app's listeners only while the main looper runs, which is why tests
 * wait through waitFor instead of sleeping.
 */
package com.telderen.meterapp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;


import io.realm.Realm;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import meterserver.MeterServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests: the server stand-in on localhost (meter.api points at it), a fresh start
 * of the app's singletons, and waiting for answers that arrive on the main looper.
 */
final class TestSupport {
    /**
     * Initialised once per JVM when TestSupport is first used, and shared by every test, so
     * accounts from earlier tests remain on the server.
     */
    static final MeterServer server = startServer();

    private static MeterServer startServer() {
        try {
            MeterServer server = new MeterServer();
            server.start();
            System.setProperty("meter.api", server.base());
            return server;
        } catch (Exception e) {
            // A static initialiser cannot throw checked exceptions; wrapping the failure makes
            // class initialisation fail, so each test that uses this class fails instead of
            // running without a server.
            throw new IllegalStateException(e);
        }
    }

    /** Drops MeterAPI, SensorManager and the stored objects, as a new process would. */
    static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] {MeterAPI.class, SensorManager.class, Realm.class}) {
            // Realm keeps its default instance under a different field name from the app's two
            // singletons; a missing field throws NoSuchFieldException and fails the test in setUp.
            Field instance = c.getDeclaredField(c == Realm.class ? "sDefault" : "sInstance");
            instance.setAccessible(true);
            // The receiver is null because these are static fields.
            instance.set(null, null);
        }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(MeterConfig.PREFS_FILE, Context.MODE_PRIVATE);
    }

    /** Registers a new account on the server and makes it the app's current user. */
    static MeterServer.Account signIn(String firstName) throws Exception {
        MeterServer.Account account = server.register(firstName, "Tester",
                firstName + System.nanoTime() + "@example.org", "secret");
        // Sets the user locally, using the keys that User reads; no login request is sent.
        MeterAPI.getInstance(RuntimeEnvironment.getApplication()).setUser(new User(
                new JSONObject().put("full_name", account.fullName).put("token", account.token)));
        return account;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The condition is checked before any looper work, so a condition that already holds
        // returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError makes JUnit report a failed test rather than an error.
                throw new AssertionError("timed out");
            }
            // Delivers whatever the network threads have posted to the main looper, then sleeps
            // briefly so those threads can make progress.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
