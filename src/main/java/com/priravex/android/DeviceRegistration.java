/*
 * Turns the install's AppState fields into a JSON body, keeps it in AppState.payload and posts it
 * to url on one background thread. register builds the body and reads url on the caller's thread,
 * then queues post. post sets registered only on a 2xx reply and otherwise just logs.
 * onSessionChanged stores the new session id first, so the next body carries it.
 */
package com.priravex.android;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Registers this install with the site; registered stays false until the site accepts it, so the
 * next site page tries again.
 */
public class DeviceRegistration {
    /**
     * Set by the worker thread and read from others, hence volatile; no code here resets it to
     * false.
     */
    static volatile boolean registered;
    static String url = "https://newsfeed.example/web-api/devices/";
    // One thread, off the main one, so registrations reach the site in the order they were made.
    static final ExecutorService worker = Executors.newSingleThreadExecutor();

    static void register() {
        try {
            AppState.payload = new JSONObject()
                    .put("uuid", AppState.uuid)
                    .put("firebase_token", AppState.firebaseToken)
                    .put("device", AppState.deviceName())
                    .put("user_agent", AppState.userAgent)
                    .put("resolution", AppState.screenResolution)
                    .put("is_tablet", AppState.isTablet)
                    .put("session_id", AppState.sessionId);
        } catch (JSONException e) {
            Timber.e("Could not build registration: " + e);
            // If any put throws, the assignment never happens, so AppState.payload keeps its
            // previous value and nothing is queued.
            return;
        }
        // Body and target are fixed here, so a later change to url or AppState does not alter a
        // request already queued.
        final byte[] body = AppState.payload.toString().getBytes(StandardCharsets.UTF_8);
        final String target = url;
        worker.execute(() -> post(target, body));
    }

    static void onSessionChanged(String sessionId) {
        AppState.sessionId = sessionId;
        register();
    }

    private static void post(String target, byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            // Integer division keeps every 2xx: 201 / 100 is 2, so registered is set, while 404 /
            // 100 is 4 and is only logged.
            if (status / 100 == 2) {
                registered = true;
                Timber.i("Device registered");
            } else {
                Timber.e("Device registration refused: HTTP " + status);
            }
        } catch (IOException e) {
            Timber.e("Device registration failed: " + e);
        }
    }
}
