package com.sybelix.ble.lifecycle;

/**
 * The gimbal's zoom lever was held towards T (tele) or W (wide).
 */
public interface LongPressLeverListener {

    void onLongPressLeverT();

    void onLongPressLeverW();
}
