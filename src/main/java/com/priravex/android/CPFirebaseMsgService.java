package com.priravex.android;

import android.app.ActivityManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import timber.log.Timber;

/**
 * Turns a data payload into an immediate launch of MainActivity, which is passed the raw
 * notificationData string.
 */
public class CPFirebaseMsgService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Timber.d("From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Timber.d("Message data payload: " + remoteMessage.getData());
            Timber.d("notificationData: " + remoteMessage.getData().get("notificationData"));

            // direct open the page sent by notification
            Intent intent = new Intent(this, MainActivity.class);
            // appInFocus=true, only while the app is in the foreground, makes MainActivity hand the
            // data to the page script instead of navigating to its url.
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(process);
            intent.putExtra("appInFocus", process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
            intent.putExtra("notificationData", remoteMessage.getData().get("notificationData"));
            // NEW_TASK is required to start an activity from a service; CLEAR_TOP reuses a running
            // MainActivity, which then gets the intent through onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        remoteMessage.getNotification();
    }

}
