/*
 * Runnable that passes its LogManager to LogManager.checkAndUploadLog when run, taking no lock
 * itself.
 */
package com.cocos.analytics.storage;

/**
 * The upload check that addEvent queues.
 */
final class EventUploadTask implements Runnable {

    private final LogManager logManager;

    EventUploadTask(LogManager logManager) {
        this.logManager = logManager;
    }

    @Override
    public void run() {
        LogManager.checkAndUploadLog(logManager);
    }
}
