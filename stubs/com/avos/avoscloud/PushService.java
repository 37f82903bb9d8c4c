package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the LeanCloud push service. There is no server, so no push arrives; the activity
 * that a push without its own action would open is only kept.
 */
public class PushService {
    static Class<? extends Activity> defaultActivity;

    /** Sets the activity that a push without its own action opens. */
    public static void a(Context context, Class<? extends Activity> activity) {
        defaultActivity = activity;
    }
}
