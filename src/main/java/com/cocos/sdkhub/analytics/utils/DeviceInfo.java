/*
 * Collects device and environment facts as strings or small integer codes: Android ID, IMEI,
 * carrier MCC/MNC, language, OS version, manufacturer, model, screen size, local time and network
 * type. Several values are cached in static fields after the first lookup. getCCID combines a
 * build-based fingerprint, the Android ID and the Wi-Fi MAC address, hashes them with SHA-1 and
 * stores the result in shared preferences, so later runs reuse the same identifier. Lookups that
 * need READ_PHONE_STATE or ACCESS_NETWORK_STATE check the permission first and fall back to an
 * empty string or NETWORK_NONE.
 */
package com.cocos.sdkhub.analytics.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cocos.sdkhub.analytics.CAAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceInfo {
    /**
     * Codes returned by getNetworkTypeWIFI2G3G. NETWORK_MOBILE is used for a connected mobile link
     * whose subtype matches none of the listed 2G, 3G or 4G types or names.
     */
    private static final int NETWORK_NONE = 0;
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_2G = 2;
    private static final int NETWORK_3G = 3;
    private static final int NETWORK_4G = 4;
    private static final int NETWORK_MOBILE = 5;

    /**
     * In these three caches an empty string means "not computed yet", so a device whose real value
     * is empty repeats the lookup on every call.
     */
    private static String _cachedCCID = "";
    private static String _cachedManufacturer = "";
    private static String _cachedModel = "";

    /**
     * Here null means "not computed yet". A null Android ID or MAC address is therefore not cached
     * and is fetched again on the next request.
     */
    private static String _cachedFingerPrintBuild;
    private static String _cachedFingerPrintAndroidId;
    private static String _cachedFingerPrintMACAddress;

    /**
     * Uppercases only the first character and leaves the rest unchanged, e.g. "samsung" becomes
     * "Samsung". Null and empty input both give "".
     */
    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * The value read for the ANDROID_ID key is returned as is, null included. getFingerprintString
     * caches it.
     */
    public static String getAndroidID(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Lookup order is the in-memory cache, then the "ccid" preference, then a fresh hash. Any
     * exception is logged and "" is returned, and because the cache stays empty the next call
     * tries again.
     */
    public static String getCCID(Context context) {
        if (_cachedCCID.equals("")) {
            try {
                SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(context);
                String v = sharedPrefUtil.getValue("ccid", "");
                if (!v.equals("")) {
                    _cachedCCID = v;
                } else {
                    // Joins the three fingerprint parts with "-" in a fixed order, build then
                    // Android ID then MAC address. A null part appears as the text "null".
                    String cs = getFingerprintString(context, "build") + "-" + getFingerprintString(context, "androidid") + "-" + getFingerprintString(context, "macaddress");
                    String sha1 = CommonUtil.getSHA1HexString(cs);
                    _cachedCCID = sha1.toUpperCase();
                    // Saving the uppercased hash keeps the identifier stable on later launches,
                    // even if the Android ID or MAC address read differently then.
                    sharedPrefUtil.setValue("ccid", _cachedCCID);
                }
            } catch (Exception e) {
                CALog.e(e);
            }
        }
        return _cachedCCID;
    }

    private static String getCachedFingerPrintBuild() {
        if (_cachedFingerPrintBuild != null) {
            return _cachedFingerPrintBuild;
        }
        // For each of ten Build fields, appends "0" and then the char whose code equals that
        // field's length modulo 10. For example, a BRAND of length 13 contributes "0" plus the
        // char with code 3, so the result is always 20 chars long.
        _cachedFingerPrintBuild =
         "0"   + (char)(Build.BOARD.length()     % 10)
        + "0"  + (char)(Build.BRAND.length()     % 10)
        + "0"  + (char)(Build.CPU_ABI.length()   % 10)
        + "0"  + (char)(Build.DEVICE.length()    % 10)
        + "0"  + (char)(Build.MANUFACTURER.length() % 10)
        + "0"  + (char)(Build.MODEL.length()     % 10)
        + "0"  + (char)(Build.PRODUCT.length()   % 10)
        + "0"  + (char)(Build.TAGS.length()     % 10)
        + "0"  + (char)(Build.TYPE.length()     % 10)
        + "0"  + (char)(Build.USER.length()     % 10);
        return _cachedFingerPrintBuild;
    }

    public static String getDeviceModel() {
        if (_cachedModel.equals("")) {
            String model = Build.MODEL;
            if (model == null) model = "";
            // The value is capitalized before it is trimmed. A leading space is therefore left as
            // it is and then removed, so the first visible letter stays lowercase.
            _cachedModel = capitalize(model).trim();
        }
        return _cachedModel;
    }

    public static String getDeviceTime() {
        try {
            Date date = new Date();
            // Locale.US keeps the digits ASCII whatever the device locale is. The time shown is
            // the device's local time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return sdf.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps the keys "macaddress", "androidid" and "build" to their cached lookups. Any other key
     * is logged and gives "", which would become an empty segment in the CCID input.
     */
    private static String getFingerprintString(Context context, String str) {
        switch (str) {
            case "macaddress": {
                if (_cachedFingerPrintMACAddress != null) return _cachedFingerPrintMACAddress;
                return _cachedFingerPrintMACAddress = getWLANMacAddress(context);
            }
            case "androidid": {
                if (_cachedFingerPrintAndroidId != null) return _cachedFingerPrintAndroidId;
                return _cachedFingerPrintAndroidId = getAndroidID(context);
            }
            case "build":
                return getCachedFingerPrintBuild();
            default:
                CALog.e("Requested string unknown " + str);
                return "";
        }
    }

    public static String getIMEI(Context context) {
        String imei = "";
        try {
            // Without READ_PHONE_STATE, a null device ID, or an exception, the result is "".
            if (CommonUtil.checkPermissions(context, "android.permission.READ_PHONE_STATE")) {
                String s = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (s != null) imei = s;
            }
        } catch (Exception e) {
            CALog.e(e);
        }
        return imei;
    }

    public static String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        CALog.i("Language : " + language);
        return language != null ? language : "";
    }

    public static String getLocation(Context context) {
        return "";
    }

    public static String getMCCMNC(Context context) {
        String mccMnc = "";
        try {
            if(!CommonUtil.checkPermissions(context, "android.permission.READ_PHONE_STATE")) {
                return "";
            }
            String networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
            if (networkOperator != null) mccMnc = networkOperator;
        } catch (Exception e) {
            // Failures here go to the agent's error reporting instead of the local log. The result
            // is still "".
            CAAgent.sharedInstance().sendError(e.getMessage());
        }
        return mccMnc;
    }

    public static String getManufacturer() {
        if (_cachedManufacturer.equals("")) {
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer == null) manufacturer = "";
            _cachedManufacturer = capitalize(manufacturer).trim();
        }
        return _cachedManufacturer;
    }

    public static int getNetworkTypeWIFI2G3G(Context context) {
        // A missing permission is reported through the agent once per call and is treated as no
        // network.
        if (!CommonUtil.checkPermissions(context, "android.permission.ACCESS_NETWORK_STATE")) {
            CAAgent.sharedInstance().sendError("android.permission.ACCESS_NETWORK_STATE permission should be added into AndroidManifest.xml.");
            return NETWORK_NONE;
        }
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == manager) {
            return NETWORK_NONE;
        }

        NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
        if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
            return NETWORK_NONE;
        }

        // Check for Wi-Fi
        NetworkInfo wNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi is checked before mobile data, so a device with both up reports NETWORK_WIFI. The
        // CONNECTING state counts as connected.
        if (wNetInfo != null) {
            android.net.NetworkInfo.State wState = wNetInfo.getState();
            if (wState != null && (wState == android.net.NetworkInfo.State.CONNECTED
                    || wState == android.net.NetworkInfo.State.CONNECTING)) {
                return NETWORK_WIFI;
            }
        }

        // Check for Mobile Data
        NetworkInfo mNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mNetInfo != null) {
            android.net.NetworkInfo.State mState = mNetInfo.getState();
            String mNetInfoSubtypeName = mNetInfo.getSubtypeName();

            if (mState != null && (mState == android.net.NetworkInfo.State.CONNECTED
                    || mState == android.net.NetworkInfo.State.CONNECTING)) {
                // The subtype is taken from the active network, not from mNetInfo. For example, an
                // active HSPA link gives NETWORK_3G.
                int netType = activeNetInfo.getSubtype();
                switch (netType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return NETWORK_2G;

                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return NETWORK_3G;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NETWORK_4G;

                    // Subtypes not listed above are classified by their name, case-insensitively.
                    // For example, "WCDMA" gives NETWORK_3G, while an unrecognised name gives
                    // NETWORK_MOBILE.
                    default:
                        // Corner cases:
                        if (mNetInfoSubtypeName.equalsIgnoreCase("TD-SCDMA")
                                || mNetInfoSubtypeName.equalsIgnoreCase("WCDMA")
                                || mNetInfoSubtypeName.equalsIgnoreCase("CDMA2000")) {
                            return NETWORK_3G;
                        } else {
                            return NETWORK_MOBILE;
                        }
                }
            }
        }

        // Reached when an active network exists but neither Wi-Fi nor mobile data is connected or
        // connecting.
        return NETWORK_NONE;
    }

    public static String getOsVersion() {
        String os_version = Build.VERSION.RELEASE;
        CALog.i("OS Version : " + os_version);
        return os_version != null ? os_version : "";
    }

    /**
     * Formats width before height in pixels of the default display, e.g. "1080*1920". Both values
     * are also logged.
     */
    public static String getResolution(Context context) {
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager winMgr     = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        winMgr.getDefaultDisplay().getMetrics(metric);
        CALog.i("resolution : " + metric.widthPixels + "*" + metric.heightPixels);
        return "" + metric.widthPixels + "*" + metric.heightPixels;
    }

    @SuppressLint("HardwareIds")
    private static String getWLANMacAddress(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        return info.getMacAddress();
    }
}
