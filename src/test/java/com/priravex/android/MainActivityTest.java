package com.priravex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import site.NewsfeedSite;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SITE = "https://newsfeed.example";
    static final String HOME = SITE + "/?app=android";
    NewsfeedSite site;

    @Before
    public void setUp() throws Exception {
        AppState.uuid = null;
        DeviceRegistration.registered = false;
        site = new NewsfeedSite(0);
        DeviceRegistration.url = site.devicesUrl();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String loaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static void pageFinished(MainActivity activity, String url) throws Exception {
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url);
        DeviceRegistration.worker.submit(() -> { }).get();
    }

    @Test
    public void startLoadsHomeWithCookiesAndKeepsUuid() {
        MainActivity activity = launch(new Intent());
        assertEquals(HOME, loaded(activity));
        String uuid = AppState.uuid;
        String cookies = CookieManager.getInstance().getCookie(SITE);
        assertTrue(cookies.contains("mobile_app=android"));
        assertTrue(cookies.contains("mobile_uid=" + uuid));

        AppState.uuid = null; // a new process
        launch(new Intent());
        assertEquals(uuid, AppState.uuid);
    }

    @Test
    public void pageLoadShowsWebViewAndRegistersDevice() throws Exception {
        MainActivity activity = launch(new Intent());
        pageFinished(activity, HOME);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingImage).getVisibility());
        assertTrue(DeviceRegistration.registered);
        assertEquals(FirebaseInstanceId.a().d(), site.devices.get(AppState.uuid).getString("firebase_token"));

        CookieManager.getInstance().setCookie(SITE, "sessionid=s1; path=/");
        pageFinished(activity, SITE + "/news/");
        assertEquals("s1", site.devices.get(AppState.uuid).getString("session_id"));
    }

    @Test
    public void refusedRegistrationStaysUnregistered() throws Exception {
        DeviceRegistration.url = site.devicesUrl().replace("devices", "missing");
        pageFinished(launch(new Intent()), HOME);
        assertFalse(DeviceRegistration.registered);
    }
}
