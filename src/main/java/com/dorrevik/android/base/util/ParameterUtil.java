/*
 * Saves and reads string parameters in one private SharedPreferences file named lib.parameters.
 * When saving, the caller picks either a blocking commit or a background apply.
 */
package com.dorrevik.android.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 设备相关参数(如设备标识的替代值)的保存与读取
 */
public final class ParameterUtil {

    private static final String PREFS_NAME = "lib.parameters";

    private ParameterUtil() {
    }

    public static String getParameter(Context ctx, String key, String def) {
        // Returns def when the key was never saved.
        return prefs(ctx).getString(key, def);
    }

    /**
     * @param sync true to write to disk before returning, false to write in the background
     */
    public static void saveParameter(Context ctx, String key, String value, boolean sync) {
        SharedPreferences.Editor editor = prefs(ctx).edit().putString(key, value);
        // commit writes before returning and reports success as a boolean, which is dropped here;
        // apply returns at once and writes in the background.
        if (sync) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
