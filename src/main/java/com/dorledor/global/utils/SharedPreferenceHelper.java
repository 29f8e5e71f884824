/*
 * Wraps the app's default SharedPreferences behind static store and load pairs for String, int,
 * long, float and boolean. Stores use apply(), which updates the in-memory values at once and
 * writes to disk in the background, so a load right after a store already sees the new value.
 */
package com.dorledor.global.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default shared preferences.
 * A null Context is allowed: load returns the default value, store does nothing.
 * Defaults for a missing key: "" (String), 0 (int), 0L (long), -1f (float), false (boolean).
 */
public class SharedPreferenceHelper {

    /**
     * Android caches the SharedPreferences instance, so calling this for every access is cheap.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void storeStringInPreference(Context context, String key, String value) {
        if (context == null)
            return;
        // apply() returns without waiting for the disk write and reports no failure to the caller.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String loadStringFromPreference(Context context, String key) {
        if (context == null)
            return "";
        // Callers never get null: a missing key or a null result both become "".
        String value = getPreferences(context).getString(key, "");
        return value != null ? value : "";
    }

    public static void storeIntInPreference(Context context, String key, int value) {
        if (context == null)
            return;
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int loadIntFromPreference(Context context, String key) {
        if (context == null)
            return 0;
        // A stored 0 and a missing key look the same to callers.
        return getPreferences(context).getInt(key, 0);
    }

    public static void storeLongInPreference(Context context, String key, long value) {
        if (context == null)
            return;
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static long loadLongFromPreference(Context context, String key) {
        if (context == null)
            return 0L;
        return getPreferences(context).getLong(key, 0L);
    }

    /**
     * -1 is the "no value" marker (LocationService tests != -1 for a previous point).
     */
    public static void storeFloatInPreference(Context context, String key, float value) {
        if (context == null)
            return;
        // Storing -1 makes the key read as absent to callers that test for -1.
        getPreferences(context).edit().putFloat(key, value).apply();
    }

    public static float loadFloatFromPreference(Context context, String key) {
        if (context == null)
            return -1f;
        // Reading a key stored under another type, for example an int, makes getFloat throw
        // ClassCastException.
        return getPreferences(context).getFloat(key, -1f);
    }

    public static void storeBooleanInPreference(Context context, String key, boolean value) {
        if (context == null)
            return;
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean loadBooleanFromPreference(Context context, String key) {
        if (context == null)
            return false;
        // A stored false and a missing key cannot be told apart.
        return getPreferences(context).getBoolean(key, false);
    }
}
