package com.sybelix.ble.lifecycle;

/**
 * The gimbal's shoot button was pressed twice within 500 ms.
 */
public interface DoubleShootListener {

    void onDoubleShoot();
}
