/*
 * Small helpers: a permission check, a SHA-1 hex digest and a check for a connected active
 * network.
 */
package com.cocos.sdkhub.analytics.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.StandardCharsets;

public class CommonUtil {

  public static boolean checkPermissions(Context context, String permission) {
    // The permission counts as held when it is granted to this process or to the process calling
    // it.
    return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Lower-case hex of the SHA-1 of the text's UTF-8 bytes.
   */
  public static String getSHA1HexString(String text) throws NoSuchAlgorithmException {
    byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder();
    for (byte b : digest) {
      // %02x prints each byte as two hex digits, so a 20-byte digest gives 40 characters; byte -1
      // prints as ff.
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing ConnectivityManager and no active network both count as offline.
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
}
