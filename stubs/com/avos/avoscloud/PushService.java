package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the LeanCloud push service. There is no server, so no push arrives and the
 * activity that a push without its own action would open is not needed.
 */
public class PushService {
    /** Sets the activity that a push without its own action opens: no push comes here. */
    public static void a(Context context, Class<? extends Activity> activity) {
    }
}
