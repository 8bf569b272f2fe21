/*
 * Forwards debug and error messages to Android's log under the caller's tag.
 */
package com.cocos.sdkhub.framework;

import android.util.Log;

public class PluginHelper {

    public static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logE(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }
}
