/*
 * Buffers analytics events in memory and moves them into EventDatabase, from which a single-thread
 * executor uploads them. addEvent appends an event's JSON under the static LOCK and queues a task
 * on the single-thread scheduler, which also runs the recurring tasks set up in the constructor.
 * flushPendingEvents drains the buffer into the database as "userEvent" records. checkAndUploadLog
 * flushes the buffer and then submits an upload task when records are waiting. sendHeartbeat adds
 * an event only after enableHeartbeat.
 */
package com.cocos.analytics.b;

import android.content.Context;

import com.cocos.analytics.CAAgent;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public final class EventRecorder {
    private static final Object LOCK = new Object();
    /**
     * Off by default, so sendHeartbeat adds nothing until enableHeartbeat is called.
     */
    boolean heartbeatEnabled = false;
    ExecutorService uploadExecutor = null;

    Future uploadTask = null;
    private ScheduledExecutorService scheduler = null;

    private JSONArray pendingEvents = new JSONArray();

    public EventRecorder() {

        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // Both recurring tasks run on this one scheduler thread, first after 30 s and 60 s. Each
        // next run counts from the end of the previous run, so they never overlap each other or
        // the tasks that addEvent queues.
        this.scheduler.scheduleWithFixedDelay(new HeartbeatTask(this), 30L, 30L, TimeUnit.SECONDS);
        this.scheduler.scheduleWithFixedDelay(new LogCheckTask(this), 60L, 60L, TimeUnit.SECONDS);

        this.uploadExecutor = Executors.newSingleThreadExecutor();
    }

    // Stores pending events in the database and starts an upload when records are waiting
    static void checkAndUploadLog(EventRecorder recorder) {
        com.cocos.analytics.c.CALog.debug("checkAndUploadLog");
        // Until CAAgent reports it is initialised, the call does nothing.
        if (CAAgent.isInited()) {
            if (!EventDatabase.isOpen()) {
                EventDatabase.open();
            }
            // isOpen is checked again because opening can fail; events then stay in memory and
            // nothing is uploaded.
            if (!EventDatabase.isOpen()) {
                com.cocos.analytics.c.CALog.error("checkAndUploadLog, database is not open!");
                return;
            }
            recorder.flushPendingEvents();
            // Flushing first lets just-added events count toward recordCount. A new upload is
            // submitted only when records exist and no earlier upload task is still pending or
            // running.
            if (EventDatabase.recordCount() != 0 && (recorder.uploadTask == null || recorder.uploadTask.isDone())) {
                recorder.uploadTask = recorder.uploadExecutor.submit(new LogUploadTask(recorder));
            }
        }
    }

    /**
     * Synchronized on this recorder, a different monitor from LOCK; while the database is closed
     * the record is dropped with an error log.
     */
    private synchronized void saveRecord(String tag, String uploadString) {
        if (!EventDatabase.isOpen()) {
            com.cocos.analytics.c.CALog.error("addRecordToDataBase, database init failed!");
            return;
        }
        EventDatabase.insert(tag, toUtf8Bytes(uploadString));
    }

    /**
     * Returns null for a null string. UTF-8 support is guaranteed by Java, so the catch is only a
     * fallback.
     */
    private static byte[] toUtf8Bytes(String str) {
        if (str == null) {
            return null;
        }
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return null;
    }

    static void sendHeartbeat(EventRecorder recorder) {
        if (recorder.heartbeatEnabled) {
            com.cocos.analytics.c.CALog.debug("send heartbeat event");
            Context context = CAAgent.sharedInstance().getContext();
            if (context != null) {
                recorder.addEvent(new com.cocos.analytics.a.HeartbeatEvent(context));
            }
        }
    }

    final void flushPendingEvents() {
        // While the database is not open the events stay in memory for a later flush.
        if (this.pendingEvents == null || !EventDatabase.isOpen()) {
            return;
        }
        synchronized (LOCK) {
            for (int i = 0; i < this.pendingEvents.length(); i++) {
                try {
                    // An element that cannot be read is logged and skipped, and the rest are still
                    // saved.
                    String uploadString = this.pendingEvents.get(i).toString();
                    saveRecord("userEvent", uploadString);
                } catch (JSONException e) {
                    com.cocos.analytics.c.CALog.error(e);
                }
            }
            // The buffer is replaced while LOCK is still held, so an addEvent racing with the
            // flush waits and then lands in the new array.
            this.pendingEvents = new JSONArray();
        }
    }

    public final void destroy() {
        com.cocos.analytics.c.CALog.debug("destroy...");
        // Saves in-memory events to the database when it is open; it does not stop the scheduler
        // or the upload executor.
        flushPendingEvents();
    }

    public final void addEvent(com.cocos.analytics.a.c event) {
        if (this.pendingEvents == null) {
            return;
        }
        synchronized (LOCK) {
            // After the event is buffered, a task holding this recorder is queued on the scheduler
            // thread, behind any recurring task running there.
            this.pendingEvents.put(event.b());
            this.scheduler.execute(new AddEventCheckTask(this));
        }
    }

    public final void disableHeartbeat() {
        this.heartbeatEnabled = false;
    }

    public final void enableHeartbeat() {
        this.heartbeatEnabled = true;
    }


}
