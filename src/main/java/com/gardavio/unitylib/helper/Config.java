package com.gardavio.unitylib.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences. init runs once in MainApplication; missing
 * values read as "", 0 and false.
 */
public class Config {
    /** Set by MainApplication for a version code of 0 (a development build). */
    public static boolean debugMode = false;

    private static Config instance;
    private final SharedPreferences preferences;

    private Config(Context context) {
        preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new Config(context.getApplicationContext());
    }

    public static Config getInstance() {
        return instance;
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    // Written at once (commit, not apply): MainApplication.exit ends the process right after.
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}
