package com.cocos.analytics.b;

/**
 * The log check that follows each added event.
 */
final class AddEventCheckTask extends LogCheckTask {
    /**
     * Runs the same check as LogCheckTask; only the type differs.
     */
    AddEventCheckTask(EventRecorder recorder) {
        super(recorder);
    }
}
