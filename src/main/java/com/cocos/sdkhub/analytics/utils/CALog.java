/*
 * Writes to Android's log under one shared tag; the exception form adds the stack trace.
 */
package com.cocos.sdkhub.analytics.utils;

import android.util.Log;

public class CALog {
  private static final String TAG = "CAAnalytics";

  public static void i(String msg) {
    Log.i(TAG, msg);
  }

  public static void e(String msg) {
    Log.e(TAG, msg);
  }

  public static void e(Exception e) {
    Log.e(TAG, String.valueOf(e.getMessage()), e);
  }
}
