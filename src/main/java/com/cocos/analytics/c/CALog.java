/*
 * Wraps android.util.Log so that every error and debug line goes out under a single tag.
 */
package com.cocos.analytics.c;

import android.util.Log;

/**
 * The analytics log.
 */
public final class CALog {
    private static final String TAG = "CocosAnalytics";

    public static void error(Throwable throwable) {
        // String.valueOf turns a null message into the text "null".
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    /** An error. */
    public static void error(String message) {
        Log.e(TAG, message);
    }

    /** A debug line. */
    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
