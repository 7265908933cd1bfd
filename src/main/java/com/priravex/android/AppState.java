/*
 * Holds process-wide static device and session values that other classes fill in and read, and
 * builds a readable device name. getUuid loads an install identifier from private shared
 * preferences, generating and committing a random UUID on first use, and caches it in the static
 * field so later calls skip storage. Every field except uuid stays null until some caller assigns
 * it.
 */
package com.priravex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONObject;

public class AppState {
    public static String uuid;
    public static Boolean isTablet;
    public static String userAgent;
    public static String screenResolution;
    public static String firebaseToken;
    public static String sessionId;
    public static String notificationChannelId;
    public static JSONObject payload;

    /**
     * Avoids repeating the maker when the model already begins with it: maker "Acme" with model
     * "Acme X1" gives "Acme X1", and with model "X1" also gives "Acme X1". The prefix check is
     * case-sensitive.
     */
    public static String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Synchronized so two first callers cannot each generate a different UUID; commit() writes
     * synchronously, so the value is stored before this returns.
     */
    public static synchronized String getUuid(Context context) {
        if (uuid == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("PriraVex_Prefs", Context.MODE_PRIVATE);
            uuid = sharedPrefs.getString("PriraVex_Prefs", null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("PriraVex_Prefs", uuid).commit();
            }
        }
        return uuid;
    }

    /**
     * Upper-cases the first letter after each whitespace and keeps every other character as is;
     * null or empty input is returned unchanged.
     */
    private static String capitalizeWords(String src) {
        if (TextUtils.isEmpty(src)) {
            return src;
        }

        final char[] buffer = src.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder sb = new StringBuilder();
        for (char ch : buffer) {
            // Non-letters keep the flag set until a letter appears, so "2nd gen" becomes "2Nd
            // Gen".
            if (capitalizeNext && Character.isLetter(ch)) {
                sb.append(Character.toUpperCase(ch));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(ch)) {
                capitalizeNext = true;
            }
            sb.append(ch);
        }
        return sb.toString();
    }
}
