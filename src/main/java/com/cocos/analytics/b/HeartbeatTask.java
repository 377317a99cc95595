/*
 * Runnable for the heartbeat schedule; each run passes its recorder to
 * EventRecorder.sendHeartbeat.
 */
package com.cocos.analytics.b;

/**
 * The heartbeat timer's task.
 */
final class HeartbeatTask implements Runnable {
    private final EventRecorder recorder;

    HeartbeatTask(EventRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        EventRecorder.sendHeartbeat(recorder);
    }
}
