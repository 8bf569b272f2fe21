package com.cocos.sdkhub.framework.wrapper;

import com.cocos.sdkhub.framework.ifs.InterfaceCustom;

/**
 * Hands the results of Custom plug-ins on to the game, through the one listener that it sets.
 */
public class CustomWrapper {

    public interface OnCustomResultListener {
        void onCustomResult(InterfaceCustom plugin, int code, String msg);
    }

    /**
     * volatile, so a listener set on one thread is seen by results delivered on another.
     */
    private static volatile OnCustomResultListener sListener = null;

    public static void setOnCustomResultListener(OnCustomResultListener listener) {
        // null removes the listener; later results are then dropped.
        sListener = listener;
    }

    public static void onCustomResult(InterfaceCustom plugin, int code, String msg) {
        // Read once into a local, so a concurrent set to null cannot fall between the check and
        // the call.
        OnCustomResultListener listener = sListener;
        if (listener != null) {
            listener.onCustomResult(plugin, code, msg);
        }
    }
}
