package com.cocos.sdkhub.framework;

import android.os.Handler;
import android.os.Looper;

public class PluginWrapper {

    /**
     * Posts the task to the app's main thread and returns at once.
     */
    public static void runOnMainThread(Runnable task) {
        // Callable from any thread; tasks posted this way run on the main looper in the order
        // posted.
        new Handler(Looper.getMainLooper()).post(task);
    }
}
