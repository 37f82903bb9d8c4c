package com.sybelix.ble.lifecycle;

/**
 * The gimbal's Fn button was held.
 */
public interface LongPressFnListener {

    void onLongPressFn();
}
