package com.sybelix.ble.lifecycle;

/**
 * The gimbal's Fn button was pressed.
 */
public interface PressFnListener {

    void onPressFn();
}
