package com.cocos.analytics.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event: its name and the time it happened, as JSON.
 */
public class c {
    protected final JSONObject json = new JSONObject();

    /**
     * The timestamp is wall-clock milliseconds at construction, not at storage or upload.
     */
    public c(String name) {
        try {
            json.put("event", name);
            json.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            com.cocos.analytics.c.CALog.error(e);
        }
    }

    /** The event's JSON. */
    public JSONObject b() {
        return json;
    }
}
