/*
 * Runnable that runs LogManager.checkAndUploadLog for its LogManager while holding
 * LogManager.slogThreadLock.
 */
package com.cocos.analytics.storage;

/**
 * The upload check that runs every 5 seconds.
 */
final class PeriodicUploadTask implements Runnable {

    private final LogManager logManager;

    PeriodicUploadTask(LogManager logManager) {
        this.logManager = logManager;
    }

    @Override
    public void run() {
        // PlayTimeTask takes the same lock, so a check never overlaps a play-time write.
        synchronized (LogManager.slogThreadLock) {
            LogManager.checkAndUploadLog(logManager);
        }
    }
}
