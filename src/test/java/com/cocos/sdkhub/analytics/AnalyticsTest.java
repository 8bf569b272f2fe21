/*
 * Robolectric tests of the analytics path from event to server: delivery and deletion from SQLite,
 * keeping records while no server answers, how server answers are judged, the record store's order
 * and size limit, play-time counting and error reports. Each test gets a fresh AnalyticsServer and
 * inits the shared agent against it.
 */
package com.cocos.sdkhub.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.cocos.sdkhub.analytics.event.CustomEvent;
import com.cocos.sdkhub.analytics.internal.LogManager;
import com.cocos.sdkhub.analytics.internal.SQLiteUtil;
import com.cocos.sdkhub.analytics.protocol.MyMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

  private Application app;
  private AnalyticsServer server;
  private LogManager logManager;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    server = new AnalyticsServer(0);
    CAAgent.sharedInstance().init(app, server.getUploadUrl());
    // The agent's own LogManager, reused by init unless it was destroyed, so counts may carry over
    // from earlier events.
    logManager = CAAgent.sharedInstance().getLogManager();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * All stored record texts joined in one string, for substring checks on a mark.
   */
  private static String stored() {
    return SQLiteUtil.queryRecordsByCount(1000).values().toString();
  }

  @Test
  public void customEventReachesTheServerIsCountedAndLeavesSQLite() throws Exception {
    // Taken before the event, since earlier events may already have been counted.
    long sent = logManager.getSendCount();
    logManager.addEvent(new CustomEvent(app, "level", new JSONObject().put("mark", "delivered")));

    assertEquals("level", Await.record(server, "mark", "delivered").getString("category"));
    Await.until("the send count", () -> logManager.getSendCount() > sent);
    Await.until("the delivered record deleted", () -> !stored().contains("delivered"));
  }

  @Test
  public void withNoServerTheRecordStaysForALaterRun() throws Exception {
    // With the server stopped the post gets no answer, and the record must stay.
    server.stop();
    logManager.addEvent(new CustomEvent(app, "level", new JSONObject().put("mark", "kept")));
    Await.until("the record in SQLite", () -> stored().contains("kept"));
    // One more second shows the failed attempt did not delete it.
    Thread.sleep(1000);
    assertTrue(stored().contains("kept"));

    server = new AnalyticsServer(0);
    // Init again points the agent at the new server's address; the kept record is then delivered
    // and deleted.
    CAAgent.sharedInstance().init(app, server.getUploadUrl());
    Await.record(server, "mark", "kept");
    Await.until("the delivered record deleted", () -> !stored().contains("kept"));
  }

  @Test
  public void theServersAnswerDecidesWhatIsKept() throws Exception {
    assertTrue(new MyMessage("{\"code\":0}").isSuccess());
    assertTrue(new MyMessage("{\"code\":1,\"msg\":\"no\"}").isValid());
    assertFalse(new MyMessage("{\"code\":1,\"msg\":\"no\"}").isSuccess());
    // Not JSON, so invalid, the same as an answer with no code number.
    assertFalse(new MyMessage("<html>busy</html>").isValid());

    try {
      // the server refuses this one with a well-formed answer, so it stays for a later run
      SQLiteUtil.insertOneRecordToTable("userEvent", "refused".getBytes("UTF-8"));
      logManager.addEvent(new CustomEvent(app, "level", new JSONObject().put("mark", "after")));
      Await.record(server, "mark", "after");
      Await.until("the delivered record deleted", () -> !stored().contains("after"));
      assertTrue(stored().contains("refused"));
    } finally {
      // delRecordsByMax(0) empties the table so later tests start without these rows.
      SQLiteUtil.delRecordsByMax(0);
    }
  }

  @Test
  public void theStoreHandsOutLowestIdsFirstAndKeepsTheNewest100() throws Exception {
    // No server, so no upload deletes rows while they are counted.
    server.stop();
    try {
      for (int i = 0; i < 105; i++) {
        // The ; ends each mark so "n4;" matches only record 4, not "n40;" to "n49;".
        SQLiteUtil.insertOneRecordToTable("userEvent", ("n" + i + ";").getBytes("UTF-8"));
      }
      List<Integer> ids = sortedKeys(SQLiteUtil.queryRecordsByCount(1000));
      // The ten returned by a limit of 10 must be the ten lowest of all ids.
      assertEquals(ids.subList(0, 10), sortedKeys(SQLiteUtil.queryRecordsByCount(10)));

      // 105 rows trimmed to the newest 100: n0 to n4 go, n104 stays.
      SQLiteUtil.delRecordsByMax(100);
      assertEquals(100, SQLiteUtil.queryRecordsCount());
      assertTrue(stored().contains("n104;"));
      assertFalse(stored().contains("n4;"));
    } finally {
      SQLiteUtil.delRecordsByMax(0);
    }
  }

  private static List<Integer> sortedKeys(HashMap<Integer, String> records) {
    List<Integer> ids = new ArrayList<>(records.keySet());
    // Sorted because the HashMap keys come in no set order.
    Collections.sort(ids);
    return ids;
  }

  @Test
  public void playTimeGrowsWhileResumedStopsOnPauseAndIsSaved() throws Exception {
    logManager.enableHeartBeat(true);
    logManager.resume();
    // 3.5 s resumed allows 2 to 4 counted seconds.
    Thread.sleep(3500);
    logManager.pause();
    Thread.sleep(1500);
    int played = logManager.getPlayTime();
    assertTrue("played " + played, played >= 2 && played <= 4);

    Thread.sleep(1500);
    logManager.destroy();
    // Unchanged after 1.5 s more and a destroy, so pause stopped the counting and destroy kept the
    // total.
    assertEquals(played, logManager.getPlayTime());
  }

  @Test
  public void sendErrorReachesTheServerWithoutLooping() throws Exception {
    // DeviceInfo reports the missing permission again while the error's own record is built
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    CAAgent.sharedInstance().sendError("boom");
    // The report arrives as an "error" record carrying the message, and the call returns instead
    // of looping.
    assertEquals("error", Await.record(server, "message", "boom").getString("category"));
  }
}
