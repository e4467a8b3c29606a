/*
 * Stand-in for Firebase Cloud Messaging, whose client library is not served and whose servers cannot
 * be reached from here. See README.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message as delivered in an intent's extras: the notification's title and body under
 * "notification.title" and "notification.body", every other extra a data entry.
 */
public class RemoteMessage {

    public static final String NOTIFICATION_TITLE = "notification.title";
    public static final String NOTIFICATION_BODY = "notification.body";

    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    public RemoteMessage(Bundle extras) {
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            if (!key.equals(NOTIFICATION_TITLE) && !key.equals(NOTIFICATION_BODY)) {
                data.put(key, extras.getString(key));
            }
        }
        if (extras.containsKey(NOTIFICATION_TITLE) || extras.containsKey(NOTIFICATION_BODY)) {
            notification = new Notification(extras.getString(NOTIFICATION_TITLE), extras.getString(NOTIFICATION_BODY));
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * Null for a message that carries data only.
     */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
