package com.cocos.sdkhub.framework.debug;

import android.content.Context;
import android.os.Handler;

import com.cocos.sdkhub.framework.PluginHelper;
import com.cocos.sdkhub.framework.PluginWrapper;
import com.cocos.sdkhub.framework.ifs.InterfaceCustom;
import com.cocos.sdkhub.framework.wrapper.CustomWrapper;

import java.lang.reflect.Method;

public class CustomDebug implements InterfaceCustom {

    protected static String TAG = "CustomDebug";
    private Context mContext = null;
    /**
     * Holds this instance and is passed to CustomWrapper as the reporting plugin.
     */
    private CustomDebug mAdapter = null;

    public CustomDebug(Context context) {
        this.mContext = context;
        mAdapter = this;
        // The Handler is created inside scheduleCustomResult, so running that method on the main
        // thread binds the delayed callback to the main looper.
        PluginWrapper.runOnMainThread(this::scheduleCustomResult);
    }

    protected static void LogD(String msg) {
        // If debug logging throws, the message is sent again through the error log together with
        // that exception.
        try {
            PluginHelper.logD(TAG, msg);
        } catch (Exception e) {
            PluginHelper.logE(TAG, msg, e);
        }
    }

    protected static void LogE(String msg, Exception e) {
        try {
            PluginHelper.logE(TAG, msg, e);
        } catch (Exception e2) {
            PluginHelper.logE(TAG, msg, e2);
        }
    }

    // Reports the extension result one second later
    private void scheduleCustomResult() {
        Handler handler = new Handler();
        handler.postDelayed(this::sendCustomExtensionResult, 1000);
    }

    private void sendCustomExtensionResult() {
        CustomResult(80000, "CUSTOMRESULT_CUSTOMREXTENSION");
    }

    //回调CustomWrapper
    public void CustomResult(int ret, String msg) {
        CustomWrapper.onCustomResult(mAdapter, ret, msg);
        LogD("CustomResult result : " + ret + " msg : " + msg);
    }

    @Override
    public String getPluginId() {
        LogD("getPluginId() invoked!");
        return "CustomDebug";
    }

    @Override
    public String getPluginVersion() {
        LogD("getPluginVersion() invoked!");
        return "0.1.1";
    }

    @Override
    public String getSDKVersion() {
        LogD("getSDKVersion() invoked!");
        return "0.1.1";
    }

    @Override
    public void vibrate(int i) {

    }

    @Override
    public boolean isFunctionSupported(String funcName) {
        LogD("isFunctionSupported(" + funcName + ")invoked!");
        // Only method names are compared, not parameter lists. Inherited public methods such as
        // "toString" therefore also give true.
        for (Method method : getClass().getMethods()) {
            if (method.getName().equals(funcName)) {
                return true;
            }
        }
        return false;
    }
}
