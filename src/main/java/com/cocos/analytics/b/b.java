package com.cocos.analytics.b;

/**
 * The heartbeat timer's task.
 */
final class b implements Runnable {
    private final EventRecorder recorder;

    b(EventRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        EventRecorder.sendHeartbeat(recorder);
    }
}
