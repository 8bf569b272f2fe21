package com.cocos.analytics.storage;

/**
 * One upload run over the stored records, counted in the LogManager's sendCount.
 */
final class RecordUploadTask implements Runnable {

    private final LogManager logManager;

    RecordUploadTask(LogManager logManager) {
        this.logManager = logManager;
    }

    @Override
    public void run() {
        // The upload runs outside the lock, so slow posts never hold up the play-time tick.
        int sent = com.cocos.sdkhub.analytics.internal.LogManager.sendStoredRecords();
        synchronized (LogManager.slogThreadLock) {
            // Only the sum is locked; sent adds to the earlier runs' total.
            logManager.sendCount += sent;
        }
    }
}
