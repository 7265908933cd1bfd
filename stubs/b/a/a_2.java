package b.a;

import android.util.Log;

/** Stand-in for the app's logger: debug, info and error lines under one tag. */
public class a_2 {
    private static final String TAG = "PriraVex";

    public static void a(String message) {
        Log.d(TAG, message);
    }

    public static void b(String message) {
        Log.i(TAG, message);
    }

    public static void c(String message) {
        Log.e(TAG, message);
    }
}
