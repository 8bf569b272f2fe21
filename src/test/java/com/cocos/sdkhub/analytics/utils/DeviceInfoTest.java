/*
 * Robolectric tests of the device facts in event JSON and of the network type DeviceInfo reports
 * for each kind of active network.
 */
package com.cocos.sdkhub.analytics.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.cocos.sdkhub.analytics.event.CustomEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void eventJsonHoldsDeviceFactsCategoryAndExtras() throws Exception {
    // Granted first so the lookups that need these permissions run.
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
    // The extra's "model" must win over the device model, which shows the extras are put after the
    // device facts.
    JSONObject extra = new JSONObject().put("model", "Custom").put("coins", 5);
    JSONObject json = new CustomEvent(app, "shop", extra).getEventJSON();

    assertEquals("shop", json.getString("category"));
    assertEquals("Custom", json.getString("model"));
    assertEquals(5, json.getInt("coins"));
    for (String key : new String[] {"manufacturer", "os_version", "language", "device_time", "imei", "mccmnc"}) {
      assertTrue(key, json.has(key));
    }
    // Resolution has the form width*height in digits.
    assertTrue(json.getString("resolution").matches("\\d+\\*\\d+"));
    String ccid = json.getString("ccid");
    // The ccid is 40 upper-case hex characters, is saved under "ccid" in the shared preferences,
    // and comes back the same on a second call.
    assertTrue(ccid, ccid.matches("[0-9A-F]{40}"));
    assertEquals(ccid, new SharedPrefUtil(app).getValue("ccid", ""));
    assertEquals(ccid, DeviceInfo.getCCID(app));
  }

  @Test
  public void networkTypeFollowsTheActiveNetwork() {
    // Without ACCESS_NETWORK_STATE the type is 0.
    assertEquals(0, DeviceInfo.getNetworkTypeWIFI2G3G(app));
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);

    // Expected codes: 2 for EDGE, 3 for HSPA, 4 for LTE and 1 for Wi-Fi.
    assertEquals(2, networkTypeOn(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
    assertEquals(3, networkTypeOn(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA));
    assertEquals(4, networkTypeOn(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
    assertEquals(1, networkTypeOn(ConnectivityManager.TYPE_WIFI, 0));
  }

  private int networkTypeOn(int type, int subtype) {
    // Builds a connected network of the given type and subtype and installs it both as the active
    // network and as the entry for its type.
    NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
        NetworkInfo.State.CONNECTED);
    ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
    shadowOf(manager).setActiveNetworkInfo(info);
    shadowOf(manager).setNetworkInfo(type, info);
    return DeviceInfo.getNetworkTypeWIFI2G3G(app);
  }
}
