/*
 * Static access to one private SharedPreferences file named "myPref", fetched from the application
 * instance on every call. Writers use commit, so each returns only after the value has been
 * written. Readers return the caller's default when the key is absent.
 */
package com.alririx.ZunYue.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.videolan.libvlc.VLCApplication;

/**
 * The app's SharedPreferences ("myPref"); every write is committed synchronously.
 */
public class PreferenceUtil {

    /**
     * Not cached: it is looked up on each call, so VLCApplication.onCreate must already have set
     * the instance before the first read or write.
     */
    private static SharedPreferences prefs() {
        return VLCApplication.getInstance().getSharedPreferences("myPref", Context.MODE_PRIVATE);
    }

    public static void commitInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public static void commitString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static void commitBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }
}
