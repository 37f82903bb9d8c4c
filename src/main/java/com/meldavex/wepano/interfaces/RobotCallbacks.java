/*
 * Receiver for robot link events: state text, connection and scan results, and outcomes of
 * sending, reading and setting orientations.
 */
package com.meldavex.wepano.interfaces;

public interface RobotCallbacks {

    void onBLEStateChanged(String state);

    void onConnected(boolean result);

    void onScanResulted(String address);

    void onOrientationSent(boolean result);

    void onOrientationResulted(boolean result, int yaw, int pitch, int roll);

    void onOrientationSet(boolean result);

}
