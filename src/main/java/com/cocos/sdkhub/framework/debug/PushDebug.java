/*
 * A debug implementation of InterfacePush in which every push operation only writes a log line
 * naming the call and its arguments, then posts a short toast with the same text through
 * PluginWrapper.runOnMainThread. The getters also return fixed strings, and isFunctionSupported
 * answers by reflection over the class's own public methods. The only state is the context used to
 * build toasts, so the methods need no call order.
 */
package com.cocos.sdkhub.framework.debug;

import android.content.Context;
import android.widget.Toast;

import com.cocos.sdkhub.framework.PluginHelper;
import com.cocos.sdkhub.framework.PluginWrapper;
import com.cocos.sdkhub.framework.ifs.InterfacePush;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class PushDebug implements InterfacePush {
    /**
     * Serves both as the log tag and as the plugin id that getPluginId returns, so both read
     * "PushDebug".
     */
    private static String TAG = "PushDebug";
    private Context mContext = null;
    private PushDebug mAdapter = null;

    public PushDebug(Context context) {
        this.mContext = context;
        this.mAdapter = this;
    }

    /**
     * If PluginHelper.logD throws, the message is logged again through logE with that exception,
     * so a logging failure does not reach the push method that logged.
     */
    private static void LogD(String msg) {
        try {
            PluginHelper.logD(TAG, msg);
        } catch (Exception e) {
            PluginHelper.logE(TAG, msg, e);
        }
    }

    /**
     * A failure inside logE is retried once with the new exception; if that retry throws too, the
     * exception propagates to the caller.
     */
    private static void LogE(String msg, Exception e) {
        try {
            PluginHelper.logE(TAG, msg, e);
        } catch (Exception e2) {
            PluginHelper.logE(TAG, msg, e2);
        }
    }

    private void toastClosePush() {
        Toast.makeText(this.mContext, "closePush() invoked!", Toast.LENGTH_SHORT).show();
    }

    private void toastDelAlias(String alias) {
        Toast.makeText(this.mContext, "delAlias(" + alias + ") invoked!", Toast.LENGTH_SHORT).show();
    }

    /**
     * tags.toString() runs when the posted task runs, so if the caller changes the list after
     * delTags returns, the toast shows the newer contents while the log line keeps the earlier
     * ones.
     */
    private void toastDelTags(ArrayList<String> tags) {
        Toast.makeText(this.mContext, "delTags(" + tags.toString() + ") invoked!", Toast.LENGTH_SHORT).show();
    }

    private void toastGetPluginId() {
        Toast.makeText(this.mContext, "getPluginId() invoked!", Toast.LENGTH_SHORT).show();
    }

    private void toastGetPluginVersion() {
        Toast.makeText(this.mContext, "getPluginVersion() invoked!", Toast.LENGTH_SHORT).show();
    }

    private void toastGetSDKVersion() {
        Toast.makeText(this.mContext, "getSDKVersion() invoked!", Toast.LENGTH_SHORT).show();
    }

    private void toastSetAlias(String alias) {
        Toast.makeText(this.mContext, "setAlias(" + alias + ") invoked!", Toast.LENGTH_SHORT).show();
    }

    private void toastSetTags(ArrayList<String> tags) {
        Toast.makeText(this.mContext, "setTags(" + tags.toString() + ") invoked!", Toast.LENGTH_SHORT).show();
    }

    private void toastStartPush() {
        Toast.makeText(this.mContext, "startPush() invoked!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void closePush() {
        LogD("closePush() invoked!");
        // The toast is handed to runOnMainThread instead of being shown here, since an Android
        // Toast needs a thread with a Looper.
        PluginWrapper.runOnMainThread(() -> toastClosePush());
    }

    @Override
    public void delAlias(String alias) {
        LogD("delAlias(" + alias + ") invoked!");
        PluginWrapper.runOnMainThread(() -> toastDelAlias(alias));
    }

    @Override
    public void delTags(ArrayList<String> tags) {
        // A null list throws NullPointerException here, before anything is logged or posted.
        LogD("delTags(" + tags.toString() + ") invoked!");
        PluginWrapper.runOnMainThread(() -> toastDelTags(tags));
    }

    @Override
    public String getPluginId() {
        LogD("getPluginId() invoked!");
        PluginWrapper.runOnMainThread(() -> toastGetPluginId());
        return TAG;
    }

    @Override
    public String getPluginVersion() {
        LogD("getPluginVersion() invoked!");
        PluginWrapper.runOnMainThread(() -> toastGetPluginVersion());
        // Matches the fixed string getSDKVersion returns.
        return "0.1.1";
    }

    @Override
    public String getSDKVersion() {
        LogD("getSDKVersion() invoked!");
        PluginWrapper.runOnMainThread(() -> toastGetSDKVersion());
        return "0.1.1";
    }

    @Override
    public boolean isFunctionSupported(String functionName) {
        LogD("isFunctionSupported(" + functionName + ")invoked!");
        // getMethods lists public methods, inherited ones included, comparing names only,
        // case-sensitively. "setTags" and "toString" both give true, while the private
        // "toastSetTags" gives false.
        for (Method method : getClass().getMethods()) {
            if (method.getName().equals(functionName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setAlias(String alias) {
        LogD("setAlias(" + alias + ") invoked!");
        PluginWrapper.runOnMainThread(() -> toastSetAlias(alias));
    }

    @Override
    public void setTags(ArrayList<String> tags) {
        LogD("setTags(" + tags.toString() + ") invoked!");
        PluginWrapper.runOnMainThread(() -> toastSetTags(tags));
    }

    @Override
    public void startPush() {
        LogD("startPush() invoked!");
        PluginWrapper.runOnMainThread(() -> toastStartPush());
    }
}
