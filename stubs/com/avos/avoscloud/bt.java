package com.avos.avoscloud;

import android.util.Log;

/**
 * Stand-in for the LeanCloud SDK's log helper (here under its shortened name bt).
 */
public class bt {
    /** The SDK's error log. */
    public static class a_2 {
        public static void b(String message) {
            Log.e("AVOSCloud", message);
        }
    }
}
