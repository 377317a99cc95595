/*
 * Tests an event recorder that holds events until the analytics agent starts, then uploads them to
 * a local collector and keeps any failed upload stored in a database. Each test opens a fresh
 * collector before it runs and closes it afterwards. The agent is started against the collector's
 * address. Uploads are checked through the collector's recorded request bodies and the database's
 * record count.
 */
package com.cocos.analytics.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.a.c;

import java.io.IOException;

import org.cocos2dx.javascript.TestApp;
import org.cocos2dx.javascript.TestServer;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The agent can't be stopped once started, so the test of the time before the start goes first, by name. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventRecorderTest {
    private TestServer collector;

    @Before
    public void startCollector() throws IOException {
        collector = new TestServer();
    }

    @After
    public void stopCollector() {
        collector.close();
    }

    private void startAgent() {
        CAAgent.sharedInstance().init(RuntimeEnvironment.getApplication(), collector.url());
    }

    @Test
    public void beforeStartEventsWaitThenDestroyStoresThemAndFailedUploadsStay() throws Exception {
        EventRecorder recorder = new EventRecorder();
        recorder.addEvent(new c("early"));
        // The pause gives background work time to run, yet the database must still be closed, so
        // nothing was stored before the agent started.
        Thread.sleep(200);
        assertFalse(EventDatabase.isOpen());

        // A 500 status makes the next upload fail, so its event stays in the database.
        collector.status = 500;
        startAgent();
        EventRecorder other = new EventRecorder();
        other.addEvent(new c("x"));
        // Waits for the upload task to finish and for the collector to see a request, so the count
        // below follows a completed failed attempt.
        TestApp.await(() -> other.uploadTask != null && other.uploadTask.isDone() && !collector.requests.isEmpty());
        assertEquals(1, EventDatabase.recordCount());
        // Destroying the recorder made before the start stores its waiting event, raising the
        // count from 1 to 2.
        recorder.destroy();
        assertEquals(2, EventDatabase.recordCount());

        collector.status = 200;
        other.addEvent(new c("level_start"));
        // Once uploads succeed, the next send carries both stored events and the new one, so the
        // second request holds 3 events, the new one last, and the database empties.
        TestApp.await(() -> collector.requests.size() == 2 && EventDatabase.recordCount() == 0);
        JSONArray events = new JSONArray(collector.requests.get(1));
        assertEquals(3, events.length());
        assertEquals("level_start", events.getJSONObject(2).getString("event"));
    }

    @Test
    public void heartbeatIsAddedOnlyWhileEnabled() throws Exception {
        startAgent();
        EventRecorder recorder = new EventRecorder();
        recorder.enableHeartbeat();
        // Runs the heartbeat task directly, so the test needs no timer.
        new HeartbeatTask(recorder).run();
        TestApp.await(() -> collector.requests.size() == 1);
        assertEquals("heartbeat", new JSONArray(collector.requests.get(0)).getJSONObject(0).getString("event"));

        recorder.disableHeartbeat();
        new HeartbeatTask(recorder).run();
        // With heartbeat disabled there is no request to wait for, so a fixed pause comes before
        // checking that the count stayed at 1.
        Thread.sleep(200);
        assertEquals(1, collector.requests.size());
    }
}
