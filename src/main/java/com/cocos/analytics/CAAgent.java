package com.cocos.analytics;

import android.content.Context;

/**
 * The analytics agent. Until init() starts it with the app's context and the collector's address,
 * it is not inited and recorders keep their events in memory.
 */
public final class CAAgent {
    private static final CAAgent INSTANCE = new CAAgent();
    private static Context context;
    private static String collectorUrl;

    public static CAAgent sharedInstance() {
        return INSTANCE;
    }

    /** Starts the agent: events are then stored in the event database and posted to collectorUrl. */
    public void init(Context appContext, String collectorUrl) {
        CAAgent.collectorUrl = collectorUrl;
        CAAgent.context = appContext.getApplicationContext();
    }

    /**
     * Only the context decides this; the collector address is not checked.
     */
    public static boolean isInited() {
        return context != null;
    }

    public static Context getContext() {
        return context;
    }

    public static String getCollectorUrl() {
        return collectorUrl;
    }
}
