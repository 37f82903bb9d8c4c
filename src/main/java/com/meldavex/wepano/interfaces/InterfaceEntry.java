/*
 * Static factory that hands out the panorama, texture and robot services as interfaces, each built
 * around the given callbacks and activity.
 */
package com.meldavex.wepano.interfaces;

import android.app.Activity;
import android.os.Build;

import com.meldavex.wepano.ble.BleRobot;
import com.meldavex.wepano.ble.PanoramaCamera;
import com.meldavex.wepano.ble.TextureLoader;

public class InterfaceEntry {

    public static IPanoramaInterface getPanoramaInterface(PanoramaCallbacks callbacks, Activity context) {
        return PanoramaCamera.create(callbacks, context);
    }

    public static ITextureSupport getTextureSupport(TextureCallbacks callbacks, Activity context) {
        return new TextureLoader(callbacks, context);
    }

    public static IRobotInterface getRobotInterface(RobotCallbacks callbacks, Activity context) {
        // API level 18 or newer gets a robot; older devices get null, which callers must check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new BleRobot(callbacks, context);
        } else {
            return null;
        }
    }

}
