/*
 * Reacts to Firebase instance-ID token refreshes: it fetches the new token, subscribes this
 * install to the topic named by the default notification channel resource, and copies the token
 * into AppState.firebaseToken.
 */
package com.priravex.android;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import timber.log.Timber;

public class CPFirebaseIDService extends FirebaseInstanceIdService {

    private void storeToken(String refreshedToken) {
        AppState.firebaseToken = refreshedToken;
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Timber.d( "Refreshed token: " + refreshedToken);

        // subscribe to the notification channel topic
        String topic = getString(R.string.default_notification_channel_id);
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
        Timber.d( "Subscribe to topic: " + topic);

        // AppState keeps only the latest token; MainActivity also reads the current token at
        // startup, and each refresh overwrites it.
        storeToken(refreshedToken);
    }

}
