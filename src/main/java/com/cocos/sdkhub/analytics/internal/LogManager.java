/*
 * Buffers analytics events in memory, moves them into the "userEvent" database table and uploads
 * the stored records in batches, while a heartbeat counts play time into the database. One
 * single-thread scheduled worker runs the 5-second upload check, the 1-second heartbeat and the
 * extra work that addEvent and the heartbeat post. Every check goes through
 * checkAndUploadLogLocked and so holds slogThreadLock, which also guards playTime, sendCount and
 * mProcessorFuture. Uploads run on a separate single-thread executor through sendRecords, which
 * adds the successful posts to sendCount. destroy flushes the queue, stores playTime and shuts
 * both executors down.
 */
package com.cocos.sdkhub.analytics.internal;

import com.cocos.sdkhub.analytics.CAAgent;
import com.cocos.sdkhub.analytics.event.BaseEvent;
import com.cocos.sdkhub.analytics.protocol.MyMessage;
import com.cocos.sdkhub.analytics.utils.CALog;
import com.cocos.sdkhub.analytics.utils.CommonUtil;
import com.cocos.sdkhub.analytics.utils.NetworkUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class LogManager {

  private final static Object slogThreadLock = new Object();
  private final static Object sCheckThreadLock = new Object();

  /**
   * Seconds from the end of one upload check to the start of the next; the same value is also used
   * as the first delay.
   */
  private final static long CHECK_UPLOAD_IN_SECONDS = 5;
  /**
   * The same for the heartbeat, which adds one to playTime per run while it is active.
   */
  private final static long HEARTBEAT_IN_SECONDS = 1;
  private ScheduledExecutorService mWorker = null;
  private ExecutorService mExecutor = null;
  private Future<?> mProcessorFuture = null;
  private JSONArray mEventQueue = new JSONArray();
  private boolean isActive = false;
  private boolean enableBeat = false;
  private long playTime = 0;
  private long sendCount = 0;


  public LogManager() {
    mWorker = Executors.newSingleThreadScheduledExecutor();
    mWorker.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        checkAndUploadLogLocked();
      }
    }, CHECK_UPLOAD_IN_SECONDS, CHECK_UPLOAD_IN_SECONDS, TimeUnit.SECONDS);
    mWorker.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        sendHeartBeatEvent();
      }
    }, HEARTBEAT_IN_SECONDS, HEARTBEAT_IN_SECONDS, TimeUnit.SECONDS);


    mExecutor = Executors.newSingleThreadExecutor();
  }

  /**
   * Both the scheduled check and the one that addEvent posts come through here, so a check never
   * overlaps a play-time increment or a sendCount update.
   */
  private void checkAndUploadLogLocked() {
    synchronized (slogThreadLock) {
      checkAndUploadLog();
    }
  }

  private synchronized void addRecordToDataBase(String table,String log) {
    if (!SQLiteUtil.isDataBaseOpen()) {
      CALog.e("addRecordToDataBase, database init failed!");
      return;
    }
    SQLiteUtil.insertOneRecordToTable(table ,stringToByteArray(log));
  }

  /**
   * The network run holds no lock and only the count update does, so a slow upload does not block
   * heartbeats or getSendCount.
   */
  private void sendRecords() {
    int sent = sendStoredRecords();
    synchronized (slogThreadLock) {
      sendCount += sent;
    }
  }

  /**
   * One upload run over the stored records; returns how many of them the server stored. The
   * storage LogManager's RecordUploadTask runs it too.
   */
  public static int sendStoredRecords() {
    int sent = 0;
    // Does nothing when the database is closed or empty; when it holds records but the network is
    // down, only the trim at the end runs.
    if (SQLiteUtil.isDataBaseOpen() && SQLiteUtil.queryRecordsCount() != 0) {
      if (CommonUtil.isNetworkAvailable(CAAgent.sharedInstance().getContext())) {
        // Fetches at most 10 records per run, keyed by integer; after the sort the posts go out in
        // ascending key order.
        HashMap<Integer, String> allRecords = SQLiteUtil.queryRecordsByCount( 10 );
        if (allRecords.size() <= 0) {
          return sent;
        }

        List<Integer> keys = new ArrayList<>(allRecords.keySet());
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
          Integer key = keys.get(i);
          // A record is deleted after a success, or after a failure whose reply is not valid; a
          // null reply or a failed but valid one keeps it for a later run. With keys 3, 7 and 9,
          // where 3 succeeds, 7 gets null and 9 fails with a valid reply, only 3 is deleted and 1
          // is returned.
          boolean needDel = true;
          MyMessage msg = NetworkUtil.post(allRecords.get(key));
          if (msg == null) {
            needDel = false;
          } else {
            if (!msg.isSuccess()) {
              CALog.i("send log failed!");
              needDel = !msg.isValid();
            } else {
              sent++;
              CALog.i("send log succeeded!");
            }
          }

          if (needDel) {
            SQLiteUtil.delRecordsByCount(key.intValue());
          }


        }
      }
      // Runs after every pass that found records, even without a network; the empty-batch return
      // above skips it.
      SQLiteUtil.delRecordsByMax(100);
    }
    return sent;
  }


  /**
   * Every caller holds slogThreadLock, so reading and replacing mProcessorFuture happen one at a
   * time. Returns early until CAAgent is initialised and the database can be opened.
   */
  private void checkAndUploadLog() {

    if (!CAAgent.isInited()) {
      return;
    }
    //确认database已经打开
    if (!SQLiteUtil.isDataBaseOpen()) {
      SQLiteUtil.openDataBase();
    }

    if (!SQLiteUtil.isDataBaseOpen()) {
      return;
    }
    //检查是否有待发送事件在缓存
    this.moveQueueToDataBase();

    // A new upload is submitted only when records exist and the previous one has finished, so this
    // path never queues more than one upload on the executor.
    if (SQLiteUtil.queryRecordsCount() > 0) {
        //检查发送事件线程是否正在发送数据
        if (mProcessorFuture == null || mProcessorFuture.isDone()) {
          //使用另一个线程来发送缓存
          mProcessorFuture = mExecutor.submit(()->{
            sendRecords();
          });
        }


    }


  }

  /**
   * Counts one per heartbeat and writes the new total each time, so 41 becomes 42 and "42" is
   * stored; nothing changes while the database is closed.
   */
  private void increasePlayTime() {
    if (SQLiteUtil.isDataBaseOpen()) {
      synchronized (slogThreadLock) {
        playTime++;
        SQLiteUtil.updateInfoToTable("playTime",String.valueOf(playTime));
      }
    }
  }

  private static byte[] stringToByteArray(String s) {
    byte[] bytes = null;
    if (s != null) {
      try {
        bytes = s.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
      }
    }
    return bytes;
  }

  /**
   * Writes each queued event's JSON text as a "userEvent" row, logging and skipping any element
   * that throws, then swaps in an empty array under the same lock that addEvent uses.
   */
  private void moveQueueToDataBase() {
    //检查是否有待发送事件在缓存
    if(mEventQueue != null)
    {
      synchronized (sCheckThreadLock){
        for (int i = 0; i < mEventQueue.length(); i++) {
          try {
            //缓存中的待发送事件写到数据库
            addRecordToDataBase("userEvent", mEventQueue.get(i).toString());
          } catch (JSONException jsonException) {
            CALog.e(jsonException);
          }
        }
        mEventQueue = new JSONArray();
      }
    }

  }

  /**
   * Writes the in-memory playTime to the "playTime" entry only when the database is open.
   */
  private void safePlayTime()
  {
    if (SQLiteUtil.isDataBaseOpen()) {
      SQLiteUtil.updateInfoToTable("playTime",String.valueOf(playTime));
    }
  }

  /**
   * Runs only while resumed and enabled. The increment is posted onto the same worker, so it runs
   * after this scheduled run returns.
   */
  private void sendHeartBeatEvent() {
    if (isActive && enableBeat) {
      synchronized (slogThreadLock) {
        mWorker.execute(() -> {
          increasePlayTime();
        });
      }
    }

  }

  /**
   * Appends the event's JSON under the queue lock and posts a check at once, so the event reaches
   * the database without waiting up to five seconds.
   */
  public void addEvent(BaseEvent event)
  {
    if(mEventQueue != null)
    {
      synchronized (sCheckThreadLock){
        //添加事件到待发送事件队列
        mEventQueue.put(event.getEventJSON());
        //触发一次checkAndUploadLog
        mWorker.execute(() -> {
          checkAndUploadLogLocked();
        });
      }

    }

  }

  /**
   * The queue flush and the playTime store come before the shutdown. Shutdown lets submitted tasks
   * finish but ends the periodic ones and refuses new work, including later posts from addEvent.
   */
  public void destroy()
  {
    CALog.i("destroy...");
    //把缓存中数据写入数据库
    moveQueueToDataBase();
    //更新playTime到SQLiteDatabase，用于持久化
    safePlayTime();
    //结束两个线程，周期性的上传和心跳随之停止
    mWorker.shutdown();
    mExecutor.shutdown();
  }

  /**
   * True once destroy has shut the worker down.
   */
  public boolean isDestroyed() {
    return mWorker.isShutdown();
  }

  public void enableHeartBeat(boolean enable)
  {
    // Both enabling and disabling restart the in-memory count at 0; the next increment then stores
    // "1".
    enableBeat = enable;
    synchronized (slogThreadLock) {
      playTime = 0;
    }
  }

  /**
   * Reads the persisted entry, not the field, opening the database on demand; returns 0 when the
   * database stays closed or nothing is stored.
   */
  public int getPlayTime() {
    synchronized (slogThreadLock) {
      if (!SQLiteUtil.isDataBaseOpen()) {
        SQLiteUtil.openDataBase();
      }
      if (!SQLiteUtil.isDataBaseOpen()) {
        return 0;
      }

      String tmp = SQLiteUtil.queryInfoFromTable("playTime");
      return tmp == null ? 0 : Integer.parseInt(tmp);
    }
  }

  public long getSendCount() {
    synchronized (slogThreadLock) {
      return sendCount;
    }
  }

  public void pause()
  {
    // Only pauses the heartbeat; events and uploads go on.
    isActive = false;
  }

  public void resume()
  {
    isActive = true;
  }
}
