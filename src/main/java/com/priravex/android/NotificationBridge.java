/*
 * Exposes one method to page scripts: MainActivity registers an instance on its WebView, and
 * toggleNotifications subscribes to or unsubscribes from the Firebase topic held in
 * AppState.notificationChannelId.
 */
package com.priravex.android;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.google.firebase.messaging.FirebaseMessaging;

import timber.log.Timber;

public class NotificationBridge {
    Context context;

    // Instantiate the interface and set the context
    NotificationBridge(Context c) {
        context = c;
    }

    @JavascriptInterface           // must be added for API 17 or higher
    public void toggleNotifications(String toggle, String value) {
        Timber.i("toggleNotifications called: " + toggle + "=" + value);

        // Only the exact text "true" subscribes; any other value, including "True", unsubscribes.
        // The toggle argument is only logged.
        if (value.equals("true")){
            FirebaseMessaging.getInstance().subscribeToTopic(AppState.notificationChannelId);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(AppState.notificationChannelId);
        }
    }
}
