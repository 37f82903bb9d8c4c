/*
 * Contract for a robot link: connect by address, scan, set or query yaw, pitch and roll, and
 * follow pause and resume.
 */
package com.meldavex.wepano.interfaces;

public interface IRobotInterface {

    boolean connect(String address);

    boolean disconnect();

    void dispose();

    boolean isConnected();

    boolean isScanning();

    boolean startScan();

    boolean finishScan();

    boolean setOrientations(int yaw, int pitch, int roll, int durationMillis);

    boolean getOrientations();

    void onPause();

    void onResume();
}
