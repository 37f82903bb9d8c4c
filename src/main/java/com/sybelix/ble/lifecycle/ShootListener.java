package com.sybelix.ble.lifecycle;

/**
 * The gimbal's shoot button was pressed once.
 */
public interface ShootListener {

    void onShoot();
}
