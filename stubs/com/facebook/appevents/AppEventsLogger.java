/*
 * Stand-in for the Facebook SDK's AppEventsLogger: it only notes the calls.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Application application) {
        Log.d("AppEventsLogger", "activateApp");
    }

    public static void deactivateApp(Context context) {
        Log.d("AppEventsLogger", "deactivateApp");
    }
}
