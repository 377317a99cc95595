/*
 * Stand-in for the Facebook SDK's FacebookSdk (a sign-in service, not rebuilt here): it only notes
 * the call.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.d("FacebookSdk", "sdkInitialize");
    }
}
