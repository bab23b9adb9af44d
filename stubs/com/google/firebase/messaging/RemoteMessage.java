/*
 * Stand-in for Firebase Cloud Messaging's message (com.google.firebase.messaging.RemoteMessage):
 * a data map and an optional notification part. No push service delivers these here; a message
 * is built with the public constructor and handed to a FirebaseMessagingService's
 * onMessageReceived.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One received push message. */
public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /**
     * @param data             the data payload (null is taken as empty)
     * @param notificationBody the body of the notification part, or null for a data-only message
     */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, String>(data));
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    /** The data payload; empty, never null. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    /** The notification part of a message. */
    public static class Notification {
        private final String body;

        public Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
