/*
 * Runnable that adds one to its LogManager's playTime and stores the new total in the info table
 * under "playTime".
 */
package com.cocos.analytics.storage;

import com.cocos.sdkhub.analytics.internal.SQLiteUtil;

/**
 * One more second of play time, saved at once.
 */
final class PlayTimeTask implements Runnable {

    private final LogManager logManager;

    PlayTimeTask(LogManager logManager) {
        this.logManager = logManager;
    }

    @Override
    public void run() {
        // With the database closed the tick is dropped entirely, playTime included, so memory and
        // table stay equal.
        if (SQLiteUtil.isDataBaseOpen()) {
            synchronized (LogManager.slogThreadLock) {
                logManager.playTime++;
                SQLiteUtil.updateInfoToTable("playTime", String.valueOf(logManager.playTime));
            }
        }
    }
}
