/*
 * Every read and write goes to the single private file "widget_prefs", looked up afresh on each
 * call. Keys from all callers share this file, so their names must not clash.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The widget's one preferences file.
 */
public class Prefs {

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return get(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    /**
     * apply() updates the in-memory copy at once and writes to disk asynchronously, so a get right
     * after sees the new value.
     */
    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }
}
