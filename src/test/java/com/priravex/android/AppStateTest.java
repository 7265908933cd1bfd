/*
 * Checks two AppState behaviours under Robolectric: that a token refresh on the ID service copies
 * the Firebase stub's token into AppState and subscribes to the news topic, and how deviceName
 * joins manufacturer and model.
 */
package com.priravex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    @Test
    public void tokenRefreshStoresTokenAndSubscribes() {
        // Both values are static and outlive a test, so they are cleared first and the assertions
        // reflect only this refresh.
        AppState.firebaseToken = null;
        FirebaseMessaging.getInstance().topics.clear();
        Robolectric.buildService(CPFirebaseIDService.class).create().get().onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), AppState.firebaseToken);
        assertTrue(FirebaseMessaging.getInstance().topics.contains("news"));
    }

    @Test
    public void deviceNameKeepsBrandOnceAndCapitalises() {
        ShadowBuild.setManufacturer("samsung");
        // A model that already starts with the brand is not prefixed again, and each lower-case
        // word comes back capitalised.
        ShadowBuild.setModel("samsung galaxy s9");
        assertEquals("Samsung Galaxy S9", AppState.deviceName());
        ShadowBuild.setManufacturer("google");
        ShadowBuild.setModel("Pixel 7");
        assertEquals("Google Pixel 7", AppState.deviceName());
    }
}
