package com.cocos.analytics.a;

import android.content.Context;

import org.json.JSONException;

/**
 * The heartbeat event, sent while the app runs, naming the app's package.
 */
public class HeartbeatEvent extends c {
    /**
     * Adds the package name to the base event's name and timestamp. A JSON failure is only logged.
     */
    public HeartbeatEvent(Context context) {
        super("heartbeat");
        try {
            json.put("package", context.getPackageName());
        } catch (JSONException ex) {
            com.cocos.analytics.c.CALog.error(ex);
        }
    }
}
