/*
 * Collects analytics events in an in-memory JSON array, writes them to the "userEvent" database
 * table and hands upload work to a second single-thread executor. The constructor schedules two
 * recurring tasks on a single-thread scheduled worker, a 5-second upload task and a 1-second
 * heartbeat task, and passes each of them this instance. sCheckThreadLock guards the event queue,
 * while slogThreadLock guards the play-time and send counters. destroy flushes the queue, stores
 * playTime and shuts both executors down, after which they accept no further task.
 */
package com.cocos.analytics.storage;

import com.cocos.sdkhub.analytics.CAAgent;
import com.cocos.sdkhub.analytics.event.BaseEvent;
import com.cocos.sdkhub.analytics.internal.SQLiteUtil;
import com.cocos.sdkhub.analytics.utils.CALog;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public final class LogManager {

    /**
     * Held by both addEvent and moveQueueToDataBase, so an append can never land in the array
     * after it has been written out and before it is replaced.
     */
    private final static Object sCheckThreadLock = new Object();
    /**
     * Shared lock for playTime, sendCount and the heartbeat submit.
     */
    final static Object slogThreadLock = new Object();

    ScheduledExecutorService mWorker = null;
    ExecutorService mExecutor = null;
    /**
     * Last upload submission; checkAndUploadLog submits a new one only when this is null or done.
     */
    Future<?> mProcessorFuture = null;
    private JSONArray mEventQueue = new JSONArray();
    /**
     * Set by resume and cleared by pause; together with enableBeat it gates sendHeartBeatEvent.
     */
    boolean isActive = false;
    boolean enableBeat = false;
    /**
     * Reset to 0 by enableHeartBeat and written to the database's "playTime" entry by destroy.
     */
    long playTime = 0;
    long sendCount = 0;


    /**
     * Reads the persisted "playTime" entry rather than the field, opening the database on demand;
     * returns 0 when the database stays closed or no entry is stored.
     */
    public static int getPlayTime() {
        synchronized (slogThreadLock) {
            if (!SQLiteUtil.isDataBaseOpen()) {
                SQLiteUtil.openDataBase();
            }
            // Checked again because openDataBase may leave the database closed.
            if (!SQLiteUtil.isDataBaseOpen()) {
                CALog.e("checkAndUploadLog, database is not open!");
                return 0;
            }

            String tmp = SQLiteUtil.queryInfoFromTable("playTime");
            if (tmp != null) {
                return Integer.valueOf(tmp);
            }
        }
        return 0;
    }

    public LogManager()
    {
        // One thread, so the two scheduled tasks and anything posted with execute run one after
        // another, never at the same time.
        mWorker = Executors.newSingleThreadScheduledExecutor();
        //开启周期性的任务日志上传
        mWorker.scheduleWithFixedDelay(new PeriodicUploadTask(this), 5L, 5L, TimeUnit.SECONDS);
        // A fixed delay counts from the end of each run, so a slow run pushes the next heartbeat
        // back instead of stacking runs.
        mWorker.scheduleWithFixedDelay(new HeartBeatTask(this), 1L, 1L, TimeUnit.SECONDS);

        // A separate executor, so an upload in progress does not hold up the worker's heartbeat
        // and checks.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Does nothing until CAAgent is initialised and the database is open. It then flushes the
     * queue and, if any record is stored, submits a RecordUploadTask unless the previous one is
     * still running, so at most one submission is outstanding.
     */
    static void checkAndUploadLog(LogManager logManager) {
        CALog.i("checkAndUploadLog");
        if (!CAAgent.isInited()) {
            return;
        }
        //确认database已经打开
        if (!SQLiteUtil.isDataBaseOpen()) {
            SQLiteUtil.openDataBase();
        }
        if (!SQLiteUtil.isDataBaseOpen()) {
            CALog.e("checkAndUploadLog, database is not open!");
            return;
        }
        //检查是否有待发送事件在缓存
        logManager.moveQueueToDataBase();

        if (SQLiteUtil.queryRecordsCount() > 0) {
            //检查发送事件线程是否正在发送数据
            Future<?> processorFuture = logManager.mProcessorFuture;
            if (processorFuture == null || processorFuture.isDone()) {
                //使用另一个线程来发送缓存
                logManager.mProcessorFuture = logManager.mExecutor.submit(new RecordUploadTask(logManager));
            }
        }
    }

    /**
     * Synchronized on this instance; with a closed database the record is only logged as an error
     * and is not stored.
     */
    private synchronized void addRecordToDataBase(String table,String log) {
        if (!SQLiteUtil.isDataBaseOpen()) {
            CALog.e("addRecordToDataBase, database init failed!");
            return;
        }
        SQLiteUtil.insertOneRecordToTable(table ,stringToByteArray(log));
    }


    /**
     * Returns null for null input; the catch cannot fire in practice because every Java platform
     * must support UTF-8.
     */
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
     * Runs only while resumed and enabled. The PlayTimeTask goes onto the same single worker, so
     * it runs after the current scheduled run returns.
     */
    static void sendHeartBeatEvent(LogManager logManager) {
        if (logManager.isActive && logManager.enableBeat) {
            synchronized (slogThreadLock) {
                logManager.mWorker.execute(new PlayTimeTask(logManager));
            }
        }
    }


    /**
     * Writes each queued event's JSON text as one "userEvent" row, then replaces the queue with an
     * empty array. An element that throws JSONException is logged and skipped, so three queued
     * events give up to three inserts and an empty queue.
     */
    final void moveQueueToDataBase() {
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
     * Appends the event's JSON under the queue lock and posts an EventUploadTask to the worker at
     * once.
     */
    public final void addEvent(BaseEvent event)
    {
        if(mEventQueue != null)
        {
            synchronized (sCheckThreadLock){
                //添加事件到待发送事件队列
                mEventQueue.put(event.getEventJSON());
                mWorker.execute(new EventUploadTask(this));
            }

        }

    }

    public final void enableHeartBeat(boolean enable)
    {
        // Whether the beat is turned on or off, the in-memory counter restarts at 0; the persisted
        // entry keeps its old value until it is next written.
        enableBeat = enable;
        synchronized (slogThreadLock) {
            playTime = 0;
        }
    }

    public final long getSendCount() {
        synchronized (slogThreadLock) {
            return sendCount;
        }
    }

   /**
    * The queue is flushed and playTime stored before the shutdown. Shutdown lets tasks already
    * submitted finish, but it stops the periodic ones and refuses new ones. playTime is stored
    * only when the database is open.
    */
   public final void destroy()
    {
        CALog.i("destroy...");
        //把缓存中数据写入数据库
        moveQueueToDataBase();
        //更新playTime到SQLiteDatabase，用于持久化
        if (SQLiteUtil.isDataBaseOpen()) {
            SQLiteUtil.updateInfoToTable("playTime",String.valueOf(playTime));
        }
        //结束两个线程，周期性的上传和心跳随之停止
        mWorker.shutdown();
        mExecutor.shutdown();
    }

    public final void pause()
    {
        // Only stops heartbeats; event queuing and upload checks keep running.
        isActive = false;
    }

    public final void resume()
    {
        isActive = true;
    }
}
