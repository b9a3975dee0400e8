package com.ralvivan.wall.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one settings file of the app. The module saves into it, and the lock screen and the
 * wallpapers read from it, so every component hands its context in before the first read.
 */
public class SharedPreferencesUtil {

    private static final String NAME = "wallpaper";

    private static Context context;

    public static void setContext(Context context) {
        SharedPreferencesUtil.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void save(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static void save(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static void save(String key, float value) {
        preferences().edit().putFloat(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static float getFloat(String key, float defValue) {
        return preferences().getFloat(key, defValue);
    }
}
