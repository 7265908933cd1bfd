package com.priravex.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import site.NewsfeedSite;

import timber.log.Timber;

/**
 * Starts the app in Robolectric: mvn -q test -Dtest=Launch [-Dlink=URI | -Dnotification=JSON].
 * The WebView's part is played by finishing each page the app asks it to load.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Timber.plant(new Timber.DebugTree());
        NewsfeedSite site = new NewsfeedSite(0);
        // Set before the activity starts, so any registration the finished page triggers goes to
        // the local site.
        DeviceRegistration.url = site.devicesUrl();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        // link wins when both properties are given; notification data is then ignored.
        if (System.getProperty("link") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
        } else if (System.getProperty("notification") != null) {
            intent.putExtra("notificationData", System.getProperty("notification"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        String page = shadowOf(activity.webView).getLastLoadedUrl();
        // No page is loaded when the app hands a link to another activity, so there is nothing to
        // finish.
        if (page != null) {
            shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, page);
        }
        // An empty task queued behind any registration on the one-thread worker; waiting for it
        // means the POST is done before the site's bodies are printed.
        DeviceRegistration.worker.submit(() -> { }).get();

        System.out.println("page shown: " + page);
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("activity started: package " + started.getPackage() + ", data " + started.getData());
        }
        System.out.println("site received: " + site.devices.values());
        site.stop();
    }
}
