/*
 * A Push plug-in's calls: start and close push, set or delete an alias or tags, report identity
 * and versions, and check a function.
 */
package com.cocos.sdkhub.framework.ifs;

import java.util.ArrayList;

public interface InterfacePush {

    void closePush();

    void delAlias(String alias);

    void delTags(ArrayList<String> tags);

    String getPluginId();

    String getPluginVersion();

    String getSDKVersion();

    boolean isFunctionSupported(String functionName);

    void setAlias(String alias);

    void setTags(ArrayList<String> tags);

    void startPush();
}
