package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Firebase messaging: keeps the topics this install is subscribed to. */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    public final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging a() {
        return INSTANCE;
    }

    public void a(String topic) {
        topics.add(topic);
    }

    public void b(String topic) {
        topics.remove(topic);
    }
}
