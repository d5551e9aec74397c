/*
 * Thin static wrappers over android.util.Log at info and error levels. The one-argument forms log
 * under the fixed tag below, and the two-argument forms log under the caller's tag.
 */
package com.alririx.ZunYue.CCkit.util;

import android.util.Log;

/**
 * Logging to android.util.Log, tag "CCLog" unless one is given.
 */
public class CCLog {

    private static final String TAG = "CCLog";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
