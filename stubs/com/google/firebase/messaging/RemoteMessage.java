package com.google.firebase.messaging;

import java.util.Map;

/** Stand-in for a Firebase push message: its sender, data and notification part. */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Map<String, String> notification;

    /**
     * Built straight from maps here; the real class uses RemoteMessage.Builder, and its
     * notification part is a Notification object.
     */
    public RemoteMessage(String from, Map<String, String> data, Map<String, String> notification) {
        this.from = from;
        this.data = data;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The notification part; null for a data message. */
    public Map<String, String> getNotification() {
        return notification;
    }
}
