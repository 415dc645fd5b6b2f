/*
 * Exercises the tracking flow, with Robolectric standing in for the device. Permissions are
 * granted or withheld through the shadow application, GPS fixes are injected through the shadow
 * LocationManager, and the main looper is advanced so that listeners and the clock run. Results
 * are read from TrackingActivity's views, from SensorManager's current Session and from the
 * registered location listeners; no listeners means updates were stopped. The last tests cover
 * what MainActivity does with stored unfinished sessions and how a finished session reaches the
 * local MeterServer.
 */
package com.telderen.meterapp;

import static android.os.Looper.getMainLooper;
import static com.telderen.meterapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import io.realm.Realm;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import meterserver.MeterServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private ActivityController<TrackingActivity> controller;
    private TrackingActivity tracking;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * The grant happens before the activity is built, so it is already in place when setup runs.
     */
    private void open(boolean cycling, boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // The cycling extra picks the exercise; the add-tab dialog test shows that true means
        // cycling.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackingActivity.class).putExtra("cycling", cycling);
        controller = Robolectric.buildActivity(TrackingActivity.class, intent).setup();
        tracking = controller.get();
    }

    private String text(int id) {
        return ((TextView) tracking.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        tracking.findViewById(id).performClick();
    }

    /** A GPS fix, as the device would report it, the given metres north of the equator. */
    private void fix(double metresNorth) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Dividing by 110574 turns metres into degrees of latitude along longitude 0;
        // metresBetween uses the same factor.
        location.setLatitude(metresNorth / 110574.0);
        location.setLongitude(0);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set, as on a fix from a real
        // device.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) tracking.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Advances the main looper by one second, so the listener runs and timed tasks such as the
        // clock get a tick.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<LocationListener> gpsListeners() {
        // An empty list means the activity has stopped location updates.
        return shadowOf((LocationManager) tracking.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
    }

    /**
     * Counts Volley NetworkDispatcher threads; building a new request queue starts more of them,
     * so an unchanged count shows that no new queue was built.
     */
    private static int volleyThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread instanceof NetworkDispatcher ? 1 : 0;
        }
        return count;
    }

    /**
     * Computes the expected distance with Location.distanceBetween on the same coordinates that
     * fix uses, instead of assuming the rounded metre count.
     */
    private static float metresBetween(double fromNorth, double toNorth) {
        float[] result = new float[1];
        Location.distanceBetween(fromNorth / 110574.0, 0, toNorth / 110574.0, 0, result);
        return result[0];
    }

    @Test
    public void addTabDialogOpensTrackingForTheChosenExercise() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.tabAddButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the dialog starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.tabAddButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), started.getComponent().getClassName());
        // The positive button chooses cycling.
        assertTrue(started.getBooleanExtra("cycling", false));
    }

    @Test
    public void startAsksForLocationThenCountsCyclingFixes() {
        open(true, false);
        click(R.id.left_button);
        // Without the permission no session starts; a permission request goes out instead.
        assertNull(SensorManager.getInstance(tracking).getCurrentSession());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(tracking).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(gpsListeners().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Request code 0 goes straight to the callback; the grant has to be in the shadow
        // application already.
        tracking.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The left button reading Pause shows that tracking has begun.
        assertEquals("Pause", text(R.id.left_button));
        fix(0);
        fix(3000);
        fix(6000);

        // Two legs of about 3 km each make about 6 km, so the distance reads 6.00 km and the
        // cycling amount, km / 30 * 5, reads $ 1.00.
        float km = (metresBetween(0, 3000) + metresBetween(3000, 6000)) / 1000;
        assertEquals(String.format("%.2f", km) + " km", text(R.id.distanceView));
        assertEquals("$ " + String.format("%.2f", km / 30 * 5), text(R.id.amountView));
        // Elapsed time shows two digits each for hours, minutes and seconds.
        assertTrue(text(R.id.timeView).matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void runningDonatesByItsOwnRuleAndPauseDropsFixes() {
        open(false, true);
        click(R.id.left_button);
        fix(0);
        fix(2000);
        click(R.id.left_button);
        // After a pause the left button reads Continue and the GPS listener is removed.
        assertEquals("Continue", text(R.id.left_button));
        assertTrue(gpsListeners().isEmpty());
        // No listener is registered, so this fix never reaches the app.
        fix(9000);
        click(R.id.left_button);
        assertEquals(1, gpsListeners().size());
        // The distance counts the step from 2000 straight to 4000; the fix at 9000 made during the
        // pause is never counted.
        fix(4000);

        Session session = SensorManager.getInstance(tracking).getCurrentSession();
        // Three points are kept: 0, 2000 and 4000.
        assertEquals(3, session.getData().size());
        float km = (metresBetween(0, 2000) + metresBetween(2000, 4000)) / 1000;
        assertEquals(km, session.getDistance(), 0.001);
        // Running uses km / 5 * 3, so about 4 km gives $ 2.40.
        assertEquals("$ " + String.format("%.2f", km / 5 * 3), text(R.id.amountView));
    }

    @Test
    public void stopAfterStartShowsTheDonationAndLeadsBackToMain() {
        open(true, true);
        click(R.id.left_button);
        fix(0);
        fix(30000);
        // Kept before stopping so its end date and donation can be read afterwards.
        Session session = SensorManager.getInstance(tracking).getCurrentSession();
        click(R.id.right_button);
        assertNotNull(session.getEndDate());
        assertTrue(gpsListeners().isEmpty());
        Intent started = shadowOf(tracking).getNextStartedActivity();
        assertEquals(DoneActivity.class.getName(), started.getComponent().getClassName());

        DoneActivity done = Robolectric.buildActivity(DoneActivity.class, started).setup().get();
        // DoneActivity is built from the very intent TrackingActivity started, so it shows that
        // session's donation.
        assertEquals("You donated $" + String.format("%.2f", session.getDonation()),
                ((TextView) done.findViewById(R.id.donationView)).getText().toString());
        done.findViewById(R.id.actionButton).performClick();
        assertTrue(done.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startAsksAgainAfterADenial() {
        open(false, false);
        // Even when a rationale is pending, the start button requests the permission again.
        shadowOf(tracking.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        click(R.id.left_button);
        assertNotNull(shadowOf(tracking).getLastRequestedPermission());
    }

    @Test
    public void newIntentTakesItsExerciseAndTheClockStopsWithTheScreen() {
        open(false, true);
        controller.newIntent(new Intent(tracking, TrackingActivity.class).putExtra("cycling", true));
        // The new intent switches the icon to the bike without recreating the activity.
        assertEquals(R.drawable.bike, shadowOf(((ImageView) tracking.findViewById(R.id.iconView)).getDrawable()).getCreatedFromResId());
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
        // A next-task time of zero means nothing is left scheduled, so the clock stops when the
        // screen is destroyed.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void stopBeforeStartClosesTheScreen() {
        open(false, true);
        // Stopping a session that never started only closes the screen, with no summary.
        click(R.id.right_button);
        assertTrue(tracking.isFinishing());
        assertNull(shadowOf(tracking).getNextStartedActivity());
    }

    @Test
    public void unfinishedSessionIsRestoredPaused() {
        Realm realm = Realm.getDefaultInstance();
        // Two sessions with start dates and no end date are stored, the cycling one last.
        Session old = realm.createObject(Session.class);
        old.setStartDate(new Date());
        Session last = realm.createObject(Session.class);
        last.setStartDate(new Date());
        last.setCycling(true);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), started.getComponent().getClassName());
        // MainActivity is expected to close the older one and reopen the newest in
        // TrackingActivity.
        assertNotNull(old.getEndDate());
        assertNull(last.getEndDate());
        tracking = Robolectric.buildActivity(TrackingActivity.class, started).setup().get();
        // The restored session comes back paused, so the left button offers Continue.
        assertEquals("Continue", text(R.id.left_button));
        assertEquals(last, SensorManager.getInstance(tracking).getCurrentSession());
    }

    @Test
    public void finishedSessionIsPostedSignedAndMarked() throws Exception {
        final MeterServer.Account account = TestSupport.signIn("Jo");
        open(true, true);
        click(R.id.left_button);
        fix(0);
        fix(1000);
        final Session session = SensorManager.getInstance(tracking).getCurrentSession();
        click(R.id.right_button);

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Posting is asynchronous; the post date is set once the server has taken the
                // track.
                return session.getPostDate() != null;
            }
        });
        assertEquals(1, account.tracks.size());
        JSONObject track = account.tracks.get(0).getJSONObject("track");
        assertEquals(session.getDistance(), track.getDouble("distance"), 0.001);
        // The two fixes, at 0 and 1000, are sent as a JSON array encoded in a string.
        assertEquals(2, new org.json.JSONArray(track.getString("measurements")).length());
        assertTrue(account.tracks.get(0).getBoolean("cycling"));

        int threads = volleyThreads();
        SensorManager.getInstance(tracking).postSessions();
        // Calling postSessions again once everything is posted starts no new Volley dispatcher
        // threads.
        assertEquals(threads, volleyThreads());
    }
}
