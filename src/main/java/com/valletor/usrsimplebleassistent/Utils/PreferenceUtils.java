/*
 * Wraps the app's default SharedPreferences behind a singleton whose static sp field is set by
 * _getInstance. The static string accessors and the instance int accessors all read and write that
 * one field.
 */
package com.valletor.usrsimplebleassistent.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 偏好设置（默认 SharedPreferences）。_getInstance 之后才能读写。
 */
public class PreferenceUtils {
    private static PreferenceUtils instance;
    private static SharedPreferences sp;

    private PreferenceUtils() {
    }

    public static PreferenceUtils _getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceUtils();
        }
        // Reassigned on every call, not only the first, so later calls rebind sp. The application
        // context is used, so the passed Activity is not what sp is obtained from.
        sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return instance;
    }

    /**
     * Reads fall back to defaultValue while sp is unset. Writes have no such check.
     */
    public static String getPrefString(String key, String defaultValue) {
        return sp == null ? defaultValue : sp.getString(key, defaultValue);
    }

    public static void setPrefString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public int getPrefInt(String key, int defaultValue) {
        return sp == null ? defaultValue : sp.getInt(key, defaultValue);
    }

    public void setPrefInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }
}
