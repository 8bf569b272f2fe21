/*
 * Reads and writes strings in the app's private "cocos_analytics" preferences; apply saves in the
 * background, while reads through the same preferences see the new value at once.
 */
package com.cocos.sdkhub.analytics.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtil {
  private static final String PREF_NAME = "cocos_analytics";
  private final SharedPreferences mPrefs;

  public SharedPrefUtil(Context context) {
    mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }

  public String getValue(String key, String defValue) {
    return mPrefs.getString(key, defValue);
  }

  public void setValue(String key, String value) {
    mPrefs.edit().putString(key, value).apply();
  }
}
