package com.cocos.sdkhub.analytics;

import android.content.Context;

import com.cocos.sdkhub.analytics.event.CustomEvent;
import com.cocos.sdkhub.analytics.internal.LogManager;
import com.cocos.sdkhub.analytics.internal.SQLiteUtil;
import com.cocos.sdkhub.analytics.utils.CALog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one analytics agent of the game. The game calls init once; the agent then holds the app's
 * context, the analytics server's upload address and the LogManager that queues its events; an
 * init after that LogManager's destroy makes a new one.
 */
public class CAAgent {

  private static final CAAgent sInstance = new CAAgent();
  private static volatile boolean sInited = false;

  private volatile Context mContext = null;
  private volatile String mUploadUrl = null;
  private volatile LogManager mLogManager = null;
  private final ThreadLocal<Boolean> mSendingError = new ThreadLocal<>();

  public static CAAgent sharedInstance() {
    return sInstance;
  }

  public static boolean isInited() {
    return sInited;
  }

  public synchronized void init(Context context, String uploadUrl) {
    // The static agent keeps the application context, so it never holds an activity alive.
    mContext = context.getApplicationContext();
    mUploadUrl = uploadUrl;
    // Must come after mContext is set: openDataBase reads the agent's context and does nothing
    // while it is null.
    SQLiteUtil.openDataBase();
    // A repeated init keeps a live LogManager and only changes the context and upload address.
    if (mLogManager == null || mLogManager.isDestroyed()) {
      mLogManager = new LogManager();
    }
    // Set last, so isInited turns true only once the LogManager exists.
    sInited = true;
  }

  public Context getContext() {
    return mContext;
  }

  public String getUploadUrl() {
    return mUploadUrl;
  }

  public LogManager getLogManager() {
    return mLogManager;
  }

  /**
   * Reports the message to the analytics server as an "error" event. An error raised while that
   * event is built is only logged, so that reporting never calls itself again. It takes no lock:
   * addEvent, which holds the queue's lock, may call it. After the LogManager's destroy it only
   * logs.
   */
  public void sendError(String msg) {
    CALog.e("sendError: " + msg);
    LogManager logManager = mLogManager;
    // The per-thread flag is set only while this thread builds an error event; a report raised
    // inside that build returns here.
    if (logManager == null || logManager.isDestroyed() || mSendingError.get() != null) {
      return;
    }
    mSendingError.set(true);
    try {
      JSONObject extra = new JSONObject();
      extra.put("message", msg);
      logManager.addEvent(new CustomEvent(mContext, "error", extra));
    } catch (JSONException e) {
      CALog.e(e);
    } finally {
      // Removed on every path, so later errors on this thread are reported again.
      mSendingError.remove();
    }
  }
}
