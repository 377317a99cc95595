/*
 * Runnable that passes its recorder to EventRecorder.checkAndUploadLog on each run;
 * AddEventCheckTask inherits it unchanged.
 */
package com.cocos.analytics.b;

/**
 * The log check timer's task.
 */
class LogCheckTask implements Runnable {
    private final EventRecorder recorder;

    LogCheckTask(EventRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        EventRecorder.checkAndUploadLog(recorder);
    }
}
