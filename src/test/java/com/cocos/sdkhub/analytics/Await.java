package com.cocos.sdkhub.analytics;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import server.AnalyticsServer;

/** Waits for what the analytics threads do in the background. */
public final class Await {

  public static void until(String what, BooleanSupplier condition) throws InterruptedException {
    // 15 s deadline, polling every 50 ms; fail throws, which ends the loop.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      Thread.sleep(50);
    }
  }

  /** The first record that the server stored with the given value under the key. */
  public static JSONObject record(AnalyticsServer server, String key, String value) throws InterruptedException {
    until("a record with " + key + "=" + value, () -> find(server, key, value) != null);
    // Searched again, since the loop does not keep what it found.
    return find(server, key, value);
  }

  private static JSONObject find(AnalyticsServer server, String key, String value) {
    for (JSONObject record : server.getRecords()) {
      if (value.equals(record.optString(key))) {
        return record;
      }
    }
    return null;
  }
}
