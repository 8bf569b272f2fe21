/*
 * A Custom plug-in's calls: identity, versions, vibrate and a function check.
 */
package com.cocos.sdkhub.framework.ifs;

public interface InterfaceCustom {

    String getPluginId();

    String getPluginVersion();

    String getSDKVersion();

    void vibrate(int i);

    boolean isFunctionSupported(String funcName);
}
