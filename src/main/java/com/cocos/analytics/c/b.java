package com.cocos.analytics.c;

import android.util.Log;

/**
 * The analytics log.
 */
public final class b {
    private static final String TAG = "CocosAnalytics";

    public static void a(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    /** An error. */
    public static void b(String message) {
        Log.e(TAG, message);
    }

    /** A debug line. */
    public static void c(String message) {
        Log.d(TAG, message);
    }
}
