/*
 * Each helper reopens the same private preference file through the application context, so callers
 * need no Context of their own. Getters return the given default when the key is absent. Writes
 * and removals use apply(): a read in the same process sees the new value at once, while the disk
 * write happens later and reports no result.
 */
package com.velrotor.reader.activityhelper;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;

/**
 * Static access to the app's preference file "reader_preferences", the one the settings screen
 * uses too. Writes are applied in the background.
 */
public class ReaderPreferenceUtilities {

    public static SharedPreferences getPreferences() {
        // Android returns the process-wide instance for this name, so every helper shares one
        // in-memory copy.
        return Application.getAppContext().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static boolean getBooleanPreference(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }
}
