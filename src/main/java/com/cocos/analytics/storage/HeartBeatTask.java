/*
 * Runnable that passes its LogManager to LogManager.sendHeartBeatEvent when run; it holds no state
 * beyond that reference.
 */
package com.cocos.analytics.storage;

/**
 * The heartbeat that runs every second.
 */
final class HeartBeatTask implements Runnable {

    private final LogManager logManager;

    HeartBeatTask(LogManager logManager) {
        this.logManager = logManager;
    }

    @Override
    public void run() {
        LogManager.sendHeartBeatEvent(logManager);
    }
}
