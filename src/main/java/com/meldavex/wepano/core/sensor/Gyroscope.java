/*
 * Answers whether the device has a gyroscope by asking the sensor manager, given at construction,
 * for its default gyroscope sensor.
 */
package com.meldavex.wepano.core.sensor;

import android.hardware.Sensor;
import android.hardware.SensorManager;

public class Gyroscope {
    private final SensorManager sensorManager;

    public Gyroscope(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    /** Whether the device has a gyroscope. */
    public boolean isAvailable() {
        return sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }
}
