/*
 * Robolectric tests of the storage package's LogManager against a fresh AnalyticsServer per test.
 * Each setUp inits the shared CAAgent, which opens SQLite and sets the upload address the storage
 * tasks need.
 */
package com.cocos.analytics.storage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.cocos.sdkhub.analytics.Await;
import com.cocos.sdkhub.analytics.CAAgent;
import com.cocos.sdkhub.analytics.event.CustomEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class StorageLogManagerTest {

    private Application app;
    private AnalyticsServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        server = new AnalyticsServer(0);
        CAAgent.sharedInstance().init(app, server.getUploadUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void addedEventReachesTheServerAndIsCounted() throws Exception {
        // A new manager, not the agent's, so its send count starts at zero and must reach exactly
        // one.
        LogManager logManager = new LogManager();
        logManager.addEvent(new CustomEvent(app, "level", new JSONObject().put("mark", "storage")));
        Await.record(server, "mark", "storage");
        Await.until("the send count", () -> logManager.getSendCount() == 1);
    }

    @Test
    public void playTimeGrowsWhileResumedAndIsReadBack() throws Exception {
        LogManager logManager = new LogManager();
        logManager.enableHeartBeat(true);
        logManager.resume();
        // 3.5 s resumed should give about three ticks; the range 2 to 4 allows for where the first
        // and last ticks fall.
        Thread.sleep(3500);
        logManager.pause();
        logManager.destroy();
        // The static read comes after destroy, so the saved total is what is checked.
        int played = LogManager.getPlayTime();
        assertTrue("played " + played, played >= 2 && played <= 4);
    }
}
