/*
 * Screen that drives tracking. The left button starts, pauses or resumes tracking through
 * SensorManager once fine location permission is held. The right button stops tracking and uploads
 * finished sessions, then opens DoneActivity if tracking was started here, or closes. updateUI
 * takes the activity type from the open session or from the intent's "cycling" extra, and runs a
 * timer that refreshes elapsed time, distance and amount every second.
 */
package com.telderen.meterapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class TrackingActivity extends BaseActivity {
    protected boolean cycling;

    protected TextView timeLabel;
    protected TextView distanceLabel;
    private TextView amountLabel;
    protected ImageView iconView;
    private Button leftButton;
    private Button rightButton;
    /**
     * Set once the left button has been tapped on this screen; it decides whether stopping leads
     * to DoneActivity or just closes the screen. onCreate and onNewIntent reset it.
     */
    private boolean didStart = false;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking);

        SensorManager.getInstance(this);

        leftButton = (Button) findViewById(R.id.left_button);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftButtonClick();
            }
        });

        rightButton = (Button) findViewById(R.id.right_button);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping first gives the session its end date and clears it as current, so
                // postSessions includes it in the same call.
                SensorManager.getInstance(TrackingActivity.this).stopTracking();
                SensorManager.getInstance(TrackingActivity.this).postSessions();
                if (didStart) {
                    Intent i = new Intent(TrackingActivity.this, DoneActivity.class);
                    startActivity(i);
                }
                else {
                    TrackingActivity.this.finish();
                }
            }
        });

        timeLabel = (TextView) findViewById(R.id.timeView);
        distanceLabel = (TextView) findViewById(R.id.distanceView);
        amountLabel = (TextView) findViewById(R.id.amountView);
        iconView = (ImageView) findViewById(R.id.iconView);

        didStart = false;
        updateUI();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes updateUI read the new "cycling" extra rather than the one
        // that created the activity.
        setIntent(intent);

        didStart = false;
        updateUI();

        Log.d("METER", "got here");
    }

    private void updateUI() {
        if (SensorManager.getInstance(this).getCurrentSession() != null) {
            // An open session's type takes precedence over the intent extra, so a restored session
            // keeps its own type.
            cycling = SensorManager.getInstance(this).getCurrentSession().isCycling();
        }
        else {
            Intent i = getIntent();
            cycling = i.getBooleanExtra("cycling", false);
        }

        iconView.setImageResource(cycling ? R.drawable.bike : R.drawable.run);

        // create timer that updates timer UI, in place of any earlier one
        handler.removeCallbacksAndMessages(null);
        // The runnable reposts itself, so any earlier one left queued would keep updating the
        // labels alongside this one.
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                // Rescheduling comes first, so the labels refresh every second until onDestroy
                // clears the handler.
                handler.postDelayed(this, 1000);

                Session s = SensorManager.getInstance(getBaseContext()).getCurrentSession();

                if (s != null) {
                    // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as
                    // "01:02:05"; the modulo 86400 makes hours wrap after a full day.
                    long elapsedSeconds = s.getElapsedTime() / 1000;
                    long hours = (elapsedSeconds % 86400l) / 3600l;
                    long minutes = (elapsedSeconds % 86400l % 3600l) / 60l;
                    long seconds = elapsedSeconds % 86400l % 3600l % 60l;

                    distanceLabel.setText(String.format("%.2f", s.getDistance()) + " km");
                    timeLabel.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                    amountLabel.setText("$ " + String.format("%.2f", s.getDonation()));
                }
                else {
                    distanceLabel.setText(String.format("%.2f", 0.0) + " km");
                    timeLabel.setText(String.format("%02d:%02d:%02d", 0, 0, 0));
                    amountLabel.setText("$ " + String.format("%.2f", 0.0));
                }
            }
        };
        // The first run happens right away, so the labels are filled without a one-second wait.
        timer.run();

        updateButtons();
    }

    private void leftButtonClick() {
        // Set before the permission check, so it also holds when the start is deferred to
        // onRequestPermissionsResult.
        didStart = true;

        // check for location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed, we can request the permission.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Both branches use request code 0, which onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        0);
            } else {
                // Denied before: ask again, as the user has tapped start once more.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        0);
            }
        } else {
            // permission was granted
            SensorManager sensorManager = SensorManager.getInstance(this);

            // An open session toggles between paused and running; with none, a new session is
            // started.
            if (sensorManager.getCurrentSession() != null) {
                if (sensorManager.isPaused()) {
                    sensorManager.startTracking(cycling);
                } else {
                    sensorManager.pauseTracking();
                }
            } else {
                sensorManager.startTracking(cycling);
            }

            // Only the button text needs refreshing; the timer picks up the new session on its
            // next tick.
            updateButtons();
        }

    }

    private void updateButtons() {
        // "Continue" when paused, "Pause" while recording, "Start" when no session is open.
        if (SensorManager.getInstance(this).getCurrentSession() != null) {
            if (SensorManager.getInstance(this).isPaused()) {
                leftButton.setText("Continue");
            }
            else {
                leftButton.setText("Pause");
            }
        }
        else {
            leftButton.setText("Start");
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting timer so it does not outlive the activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // On a grant, the tap is repeated so the deferred start or resume runs; a denial or
            // cancellation leaves tracking unchanged.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, restart data collection
                    leftButtonClick();
                }
                return;
            }
        }
    }
}
