/*
 * Wraps one private SharedPreferences file, chosen by name, with typed getters that fall back to
 * the caller's default. Each setter applies its single change at once and writes it to disk in the
 * background. String arrays are stored as JSON array strings, and a missing or unparsable value
 * reads back as the default. commit forces a synchronous write when a caller needs one.
 */
package com.dorrevik.android.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 设置项, 保存在以name命名的SharedPreferences中; 每次设置立即保存.
 */
public class Settings {

    private final SharedPreferences mPrefs;

    public Settings(Context ctx, String name) {
        mPrefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean def) {
        return mPrefs.getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int def) {
        return mPrefs.getInt(key, def);
    }

    public void setInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long def) {
        return mPrefs.getLong(key, def);
    }

    public void setLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public String getString(String key, String def) {
        return mPrefs.getString(key, def);
    }

    public void setString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    /** The array is kept as a JSON array string. */
    public String[] getStringArray(String key, String[] def) {
        String value = mPrefs.getString(key, null);
        // A missing key gives def. The catch below also gives def when the stored text is not a
        // JSON array, for example a plain string saved with setString.
        if (value == null) {
            return def;
        }
        try {
            JSONArray array = new JSONArray(value);
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                // JSON nulls come back as Java null, so an array with null elements round-trips:
                // {"a", null} is stored as ["a",null] and read back as {"a", null}.
                result[i] = array.isNull(i) ? null : array.getString(i);
            }
            return result;
        } catch (JSONException e) {
            return def;
        }
    }

    public void setStringArray(String key, String[] values) {
        JSONArray array = new JSONArray();
        // values must not be null, since the loop dereferences it. An empty array is stored as []
        // and reads back as an empty array, not as the default.
        for (String v : values) {
            array.put(v);
        }
        setString(key, array.toString());
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }

    /** Writes pending changes to disk now. */
    public boolean commit() {
        // Committing an empty editor writes nothing new, but it blocks until earlier applies are
        // on disk and returns whether the write succeeded.
        return mPrefs.edit().commit();
    }
}
