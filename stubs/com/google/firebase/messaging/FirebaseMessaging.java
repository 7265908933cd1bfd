package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Firebase messaging: keeps the topics this install is subscribed to. */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    public final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Only records the topic and returns nothing; Firebase returns a Task and subscribes on its
     * servers.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }
}
