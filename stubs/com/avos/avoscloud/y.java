package com.avos.avoscloud;

import android.content.Context;

/**
 * Stand-in for the LeanCloud SDK's entry point (here under its shortened name y): it keeps the
 * application context and the debug log switch. There is no server, so the app id and key are
 * not used.
 */
public class y {
    /** The application context, set by initialize. */
    public static Context a;
    private static boolean debugLog;

    /** Initializes the SDK with the application's context, id and key. */
    public static void a(Context context, String appId, String appKey) {
        a = context.getApplicationContext();
    }

    /** Turns the SDK's debug log on or off. */
    public static void a(boolean enabled) {
        debugLog = enabled;
    }

    /** Whether the debug log is on. */
    public static boolean d() {
        return debugLog;
    }
}
