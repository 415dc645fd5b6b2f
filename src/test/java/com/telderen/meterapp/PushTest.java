/*
 * Checks MyFirebaseMessagingService on its own, started by Robolectric without any activity. The
 * first test feeds messages straight to onMessageReceived and reads the resulting notifications
 * from the shadow NotificationManager. The second signs a user in on the local MeterServer,
 * reports a new token and polls the server account until a push token arrives.
 */
package com.telderen.meterapp;

import static com.telderen.meterapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.Callable;

import meterserver.MeterServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    @Test
    public void onlyMessagesWithANotificationAreShown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A message with a null body must leave the notification list empty.
        service.onMessageReceived(new RemoteMessage(null));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        service.onMessageReceived(new RemoteMessage("Your friend rode 12 km"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The notification is expected under id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("EVERY METER COUNTS", shadowOf(notification).getContentTitle());
        assertEquals("Your friend rode 12 km", shadowOf(notification).getContentText());
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newTokenReachesTheServerForTheSignedInUser() throws Exception {
        final MeterServer.Account account = TestSupport.signIn("Kit");
        service.onNewToken("new-token");
        // The token reaches the server asynchronously, so the test polls the account until it is
        // set.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return account.pushToken != null;
            }
        });
        // The value stored on the server must be the FirebaseInstanceId token, not the string
        // passed to onNewToken.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), account.pushToken);
    }
}
