package com.avos.avoscloud;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for LeanCloud analytics: page visits are timed on the device and written to the log;
 * nothing is sent.
 */
public class AVAnalytics {
    private static final Map<String, Long> resumedAt = new HashMap<>();

    /** A page is shown (onResume). */
    public static void b(Activity activity) {
        resumedAt.put(activity.getClass().getName(), SystemClock.elapsedRealtime());
    }

    /** A page is left (onPause): logs how long it was shown. */
    public static void a(Activity activity) {
        String page = activity.getClass().getName();
        Long start = resumedAt.remove(page);
        if (start != null) {
            Log.i("AVAnalytics", page + " " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
