/*
 * Static wrappers around android.util.Log that write debug, verbose or error messages only while
 * LogConfig.enabled is true; otherwise each call does nothing.
 */
package com.sybelix.ble.log;

import android.util.Log;

/**
 * Debug log
 */
public class DebugLog {

    public static void debug(String tag, String msg) {
        if (LogConfig.enabled) {
            Log.d(tag, msg);
        }
    }

    public static void log(String tag, String msg) {
        if (LogConfig.enabled) {
            // log writes at verbose level, not info.
            Log.v(tag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable tr) {
        if (LogConfig.enabled) {
            Log.e(tag, msg, tr);
        }
    }
}
