/*
 * Receives Firebase messaging callbacks. A refreshed push token is forwarded to
 * MeterAPI.updatePushToken, and each message carrying a notification payload is shown as a system
 * notification whose tap opens MainActivity.
 */
package com.telderen.meterapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Service that handles incoming push notifications.
 * Push notifications are provided by Firebase.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static String TAG = "MeterMesssage";

    @Override
    public void onNewToken(String token) {
        // MeterAPI sends the token only while a user is in memory; otherwise the next login
        // includes it, since every login reads the token from FirebaseInstanceId.
        MeterAPI.getInstance(this).updatePushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Data-only messages have no notification part and are ignored here.
        if (remoteMessage.getNotification() != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("tab", 2);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // FLAG_ONE_SHOT makes the pending intent usable a single time; the intent it wraps
            // carries the extra tab=2.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.meter_status_icon)
                            .setLargeIcon(((BitmapDrawable) getDrawable(R.drawable.icon_60)).getBitmap())
                            .setContentText(remoteMessage.getNotification().getBody())
                            .setAutoCancel(true)
                            .setContentTitle("EVERY METER COUNTS")
                            .setSound(defaultSoundUri);
            // A fixed id means each new notification replaces the one already shown instead of
            // adding another.
            int mNotificationId = 1;

            // Build the notification.
            mBuilder.build();

            // Post notification.
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
        }

    }
}
