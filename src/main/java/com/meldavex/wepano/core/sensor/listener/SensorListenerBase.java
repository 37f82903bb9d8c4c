/*
 * Base for sensor event listeners that registers itself at game rate with every sensor in a list
 * and unregisters the same way. Subclasses must assign sensors and sensorManager before start and
 * must handle the events.
 */
package com.meldavex.wepano.core.sensor.listener;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

/**
 * Basic sensor listener that just manages registration and unregistration.
 */
public abstract class SensorListenerBase implements SensorEventListener
{
    protected List<Sensor> sensors;
    protected SensorManager sensorManager;

    public void registerListeners()
    {
        // Throws a NullPointerException if sensors was never set, unlike stop.
        for (Sensor s : sensors) {
            sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unregisterListeners()
    {
        for (Sensor s : sensors) {
            sensorManager.unregisterListener(this, s);
        }
    }

    public void start()
    {
        registerListeners();
    }

    /**
     * Does nothing before the sensors are set.
     */
    public void stop()
    {
        if (sensors != null) unregisterListeners();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // unused
    }
}
