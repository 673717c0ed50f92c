/*
 * Thin wrappers around one private SharedPreferences file named "aiolos", looked up on each call.
 * Writes use apply, which updates memory at once and saves to disk in the background. A read right
 * after a put sees the new value, but a process kill before the save can lose it.
 */
package com.jalnoren.aiolos.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences.
 */
public class SpUtil2 {
    /** First start time, written by TrackLogic.markFirstStartup */
    public static String startTimeKey = "tracklogic_firststartup";
    public static String KEY_DEVICE_USER = "aiolos_device_user";
    public static String KEY_APP_USER = "aiolos_app_user";
    public static String KEY_UID = "aiolos_uid";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("aiolos", Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long def) {
        // Throws ClassCastException if the key holds a value of another type.
        return sp(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        return sp(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }
}
