package com.gardavio.xlib.util;

import android.content.Context;

/**
 * Entry point of the utility library: keeps the application context for the helpers that are
 * called without one.
 */
public class XLib {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static Context getContext() {
        return appContext;
    }
}
