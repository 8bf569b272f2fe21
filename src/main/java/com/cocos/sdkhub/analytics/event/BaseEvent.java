/*
 * Base of analytics events: a subclass names its category and builds its JSON, and getBaseJSON
 * gives it a fresh object filled with device facts from DeviceInfo plus that category.
 */
package com.cocos.sdkhub.analytics.event;

import android.content.Context;

import com.cocos.sdkhub.analytics.CAAgent;
import com.cocos.sdkhub.analytics.utils.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEvent {

  protected Context mContext;

  public BaseEvent(Context context) {
    mContext = context;
  }

  public abstract String getCategory();

  public abstract JSONObject getEventJSON();

  /**
   * A new object with the device facts and the event's category.
   */
  public JSONObject getBaseJSON() {
    JSONObject json = new JSONObject();
    // A JSONException stops the puts where it happens; the object is still returned with the keys
    // set before it, and the message goes to sendError, which only logs if it is already reporting
    // on this thread.
    try {
      json.put("ccid", DeviceInfo.getCCID(mContext));
      json.put("model", DeviceInfo.getDeviceModel());
      json.put("manufacturer", DeviceInfo.getManufacturer());
      json.put("os_version", DeviceInfo.getOsVersion());
      json.put("language", DeviceInfo.getLanguage());
      json.put("resolution", DeviceInfo.getResolution(mContext));
      json.put("network", DeviceInfo.getNetworkTypeWIFI2G3G(mContext));
      json.put("device_time", DeviceInfo.getDeviceTime());
      json.put("imei", DeviceInfo.getIMEI(mContext));
      json.put("mccmnc", DeviceInfo.getMCCMNC(mContext));
      json.put("category", getCategory());
    } catch (JSONException e) {
      CAAgent.sharedInstance().sendError(e.getMessage());
    }
    return json;
  }
}
