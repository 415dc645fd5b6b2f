package com.telderen.meterapp;

import android.support.v7.app.AppCompatActivity;

/**
 * Base Activity that posts any pending sessions whenever it is resumed
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so pending sessions are retried whenever a screen returns.
        SensorManager.getInstance(this).postSessions();
    }
}
