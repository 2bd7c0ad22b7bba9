/*
 * Wraps one private SharedPreferences file behind a lazily created shared instance, with typed get
 * and put pairs plus remove. Getters return the given default when the key is absent. Every write
 * goes through apply, so later reads see the new value at once while the disk write happens in the
 * background.
 */
package com.dordavia.sling.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordavia.sling.UtterApp;

/** The app's settings, kept in one SharedPreferences file. */
public final class PreferenceStore {

    private static final String FILE_NAME = "betterplace_prefs";
    private static PreferenceStore instance;

    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads cannot each build an instance; UtterApp.appContext must be
     * set before the first call.
     */
    public static synchronized PreferenceStore getInstance() {
        if (instance == null) instance = new PreferenceStore(UtterApp.appContext);
        return instance;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // SharedPreferences treats a null value as removing the key, so a later getString returns
        // the default.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
