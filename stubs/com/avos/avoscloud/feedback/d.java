package com.avos.avoscloud.feedback;

import android.content.Context;

/**
 * Stand-in for the LeanCloud feedback resources (here under their shortened name d).
 */
public class d {
    /** String resources. */
    public static class c {
        /** The title of a reply notification: the app's name. */
        public static int a(Context context) {
            return context.getApplicationInfo().labelRes;
        }
    }
}
