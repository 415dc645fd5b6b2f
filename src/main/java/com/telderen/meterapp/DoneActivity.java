/*
 * Shows the end-of-exercise screen: it reads the last session from SensorManager, loops a cycling
 * or running background video for it and shows the donation. Its button closes this screen and
 * opens MainActivity.
 */
package com.telderen.meterapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScalableVideoView;

import java.io.IOException;

/**
 * Activity that is the final screen of the tracking process
 */
public class DoneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_done);

        // Initialize the background video
        ScalableVideoView videoView = (ScalableVideoView) findViewById(R.id.videoView);
        // This is null when there is no last session; then neither the video nor the donation text
        // is set, but the button below still works.
        Session session = SensorManager.getInstance(this).getLastSession();
        if (session != null) {
            // If setRawData or prepare throws, the remaining video steps are skipped and the
            // screen shows without a video.
            try {
                videoView.setRawData(session.isCycling() ? R.raw.bike : R.raw.run);
                videoView.prepare();
                videoView.setScalableType(ScalableType.CENTER_CROP);
                videoView.setLooping(true);
                videoView.start();
            } catch (IOException ignored) {
            }

            TextView donationView = (TextView) findViewById(R.id.donationView);
            // The amount uses two decimals in the default locale, e.g. 1.5 shows "You donated
            // $1.50".
            donationView.setText("You donated $" + String.format("%.2f", session.getDonation()));
        }

        // Back to main
        findViewById(R.id.actionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(DoneActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
    }
}
