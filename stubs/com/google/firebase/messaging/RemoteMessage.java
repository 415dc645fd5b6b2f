/*
 * Stand-in for Firebase's push message: a message with a notification body, or a data-only
 * message when the body is null.
 */
package com.google.firebase.messaging;

public class RemoteMessage {
    private final Notification notification;

    /**
     * Firebase builds messages from a Bundle; this takes only the body.
     */
    public RemoteMessage(String notificationBody) {
        notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
