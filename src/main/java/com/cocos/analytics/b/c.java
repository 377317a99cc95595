package com.cocos.analytics.b;

/**
 * The log check timer's task.
 */
class c implements Runnable {
    private final EventRecorder recorder;

    c(EventRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        EventRecorder.checkAndUploadLog(recorder);
    }
}
