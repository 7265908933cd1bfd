/*
 * Drives MainActivity under Robolectric against a local NewsfeedSite, covering startup cookies and
 * uuid, page-finish registration, deep links, notification extras, push handling in and out of
 * focus, in-page link routing, the JavaScript topic bridge, back navigation and recreation. Before
 * each test the static uuid and registered flag are cleared and DeviceRegistration.url is pointed
 * at a fresh site. The helpers build intents and play the WebView's part by finishing pages by
 * hand.
 */
package com.priravex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import site.NewsfeedSite;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SITE = "https://newsfeed.example";
    /**
     * The page every launch without a link or notification is expected to load.
     */
    static final String HOME = SITE + "/?app=android";
    NewsfeedSite site;

    @Before
    public void setUp() throws Exception {
        // These statics outlive a test, so they are cleared before each one.
        AppState.uuid = null;
        DeviceRegistration.registered = false;
        site = new NewsfeedSite(0);
        // The site listens on a free local port, so registration is pointed at it for every test.
        DeviceRegistration.url = site.devicesUrl();
    }

    @After
    public void tearDown() {
        // Stops the server so no test leaves one running for the next.
        site.stop();
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String loaded(MainActivity activity) {
        // Null when the activity never called loadUrl.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    static Intent notification(String data) {
        return new Intent().putExtra("notificationData", data);
    }

    /**
     * Calls the app's WebViewClient as a finished load would, then waits on an empty task queued
     * behind any registration it triggered, so assertions see the site's state after the POST.
     */
    static void pageFinished(MainActivity activity, String url) throws Exception {
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url);
        DeviceRegistration.worker.submit(() -> { }).get();
    }

    @Test
    public void startLoadsHomeWithCookiesAndKeepsUuid() {
        MainActivity activity = launch(new Intent());
        assertEquals(HOME, loaded(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingImage).getVisibility());
        String uuid = AppState.uuid;
        String cookies = CookieManager.getInstance().getCookie(SITE);
        assertTrue(cookies.contains("mobile_app=android"));
        assertTrue(cookies.contains("mobile_uid=" + uuid));

        AppState.uuid = null; // a new process
        launch(new Intent());
        // The second launch reads back the stored uuid instead of making a new one, so the id
        // outlives the static field.
        assertEquals(uuid, AppState.uuid);
    }

    @Test
    public void pageLoadShowsWebViewAndRegistersDevice() throws Exception {
        MainActivity activity = launch(new Intent());
        pageFinished(activity, HOME);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingImage).getVisibility());
        assertTrue(DeviceRegistration.registered);
        // The body the site kept for this uuid carries the token from the Firebase stub.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), site.devices.get(AppState.uuid).getString("firebase_token"));

        CookieManager.getInstance().setCookie(SITE, "sessionid=s1; path=/");
        // A sessionid cookie present when a later page finishes reaches the site as session_id, s1
        // here, replacing the earlier body stored under the same uuid.
        pageFinished(activity, SITE + "/news/");
        assertEquals("s1", site.devices.get(AppState.uuid).getString("session_id"));
    }

    @Test
    public void refusedRegistrationStaysUnregistered() throws Exception {
        // With devices replaced by missing, no server context matches the path, so the POST gets
        // 404 instead of a 2xx.
        DeviceRegistration.url = site.devicesUrl().replace("devices", "missing");
        pageFinished(launch(new Intent()), HOME);
        assertFalse(DeviceRegistration.registered);
    }

    @Test
    public void linksOpenTheApp() {
        // A login link with a token value loads the site's login-token path for it; with app_token
        // given no value, nothing is loaded.
        assertEquals(SITE + "/login-token/abc/", loaded(launch(link("priravex://login?app_token=abc"))));
        assertNull(loaded(launch(link("priravex://login?app_token"))));

        // A web link to another host is not loaded but passed on in a new intent with the same
        // URI.
        MainActivity activity = launch(link("https://other.example/page"));
        assertNull(loaded(activity));
        assertEquals("https://other.example/page", shadowOf(activity).getNextStartedActivity().getDataString());

        // An ftp link is neither loaded nor passed on, even on the site's own host.
        activity = launch(link("ftp://newsfeed.example/file"));
        assertNull(loaded(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tappedNotificationLoadsItsUrl() {
        // The notification's relative url is joined to the site; data that is not JSON falls back
        // to HOME.
        assertEquals(SITE + "/news/7/", loaded(launch(notification("{\"url\":\"/news/7/\"}"))));
        assertEquals(HOME, loaded(launch(notification("not json"))));
    }

    @Test
    public void pushReachesThePageScriptOrOpensItsUrl() {
        // With the activity running, a data message is expected to start MainActivity with
        // appInFocus set instead of loading a page.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        CPFirebaseMsgService service = Robolectric.buildService(CPFirebaseMsgService.class).create().get();
        String data = "{\"id\":7}";
        service.onMessageReceived(new RemoteMessage("sender", Map.of("notificationData", data), null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("appInFocus", false));

        // Handing that intent to the running activity emits the raw data to the page script as a
        // quoted JSON string with 'true', and leaves HOME loaded.
        controller.newIntent(started);
        MainActivity activity = controller.get();
        assertEquals("window.CPVME.emit('callFromApp', \"{\\\"id\\\":7}\", 'true');", shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertEquals(HOME, loaded(activity));

        // A message with empty data and only a notification part starts no activity.
        service.onMessageReceived(new RemoteMessage("sender", Map.of(), Map.of("title", "news")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        RunningAppProcessInfo background = new RunningAppProcessInfo(); // the app is closed
        background.pid = Process.myPid();
        background.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        // With this process reported as cached rather than in the foreground, the next message's
        // intent loads its url once launched.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
        service.onMessageReceived(new RemoteMessage("sender", Map.of("notificationData", "{\"url\":\"/news/7/\"}"), null));
        assertEquals(SITE + "/news/7/", loaded(launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())));
    }

    @Test
    public void linksInThePage() {
        MainActivity activity = launch(new Intent());
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Site pages return false and load in the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, SITE + "/news/"));
        assertEquals(SITE + "/news/", loaded(activity));

        // Google login on the site is sent to Chrome by package rather than loaded.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, SITE + "/accounts/google/login/"));
        assertEquals("com.android.chrome", shadowOf(activity).getNextStartedActivity().getPackage());

        String connect = SITE + "/accounts/google/login/?process=connect";
        // The same login with process=connect stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, connect));
        assertEquals(connect, loaded(activity));

        // Other hosts return true and open through an intent with no package set.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/"));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://other.example/", tab.getDataString());
        assertNull(tab.getPackage());
    }

    @Test
    public void pageScriptTogglesNotifications() {
        Set<String> topics = FirebaseMessaging.getInstance().topics;
        topics.clear();
        MainActivity activity = launch(new Intent());
        // The bridge is looked up by the name the activity registered it under.
        NotificationBridge bridge = (NotificationBridge) shadowOf(activity.webView).getJavascriptInterface("CPAndroid");
        // Flags arrive as strings, as page script passes them: "true" subscribes to the topic and
        // "false" unsubscribes.
        bridge.toggleNotifications("news", "true");
        assertEquals(Set.of("news"), topics);
        bridge.toggleNotifications("news", "false");
        assertTrue(topics.isEmpty());
    }

    static void pressBack(MainActivity activity) {
        // A full key press, down then up, so the test holds whichever of the two events the
        // activity acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesThroughHistoryThenAsksToExit() {
        MainActivity activity = launch(new Intent());
        shadowOf(activity.webView).pushEntryToHistory(HOME);
        shadowOf(activity.webView).pushEntryToHistory(SITE + "/news/");
        pressBack(activity);
        // With history to return to, back calls goBack once instead of asking to exit.
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        // The second press is expected to show the exit dialog; its negative button keeps the
        // activity open.
        pressBack(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks run their listener through the main looper, so it is idled before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        pressBack(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityKeepsItsPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        shadowOf(controller.get().webView).pushEntryToHistory(SITE + "/news/");
        // recreate destroys and rebuilds the activity; the new WebView is expected to report the
        // page held in the old one's history.
        controller.recreate();
        assertEquals(SITE + "/news/", controller.get().webView.getUrl());
    }
}
