/*
 * Smooths a stream of timestamped vector samples with a first-order low-pass filter. Its blend
 * weight grows with the time since the previous sample, and the first sample seeds the output
 * directly.
 */
package com.meldavex.wepano.core.sensor.filter;

import com.meldavex.wepano.core.math.Vector3;

import java.util.concurrent.TimeUnit;

/**
 * First-order low-pass filter for vector sensor samples.
 */
public class LowPassFilter
{
    /**
     * 1e-9, which turns nanosecond timestamp differences into seconds.
     */
    private final static double SECONDS_PER_NANO = 1.0/TimeUnit.NANOSECONDS.convert(1, TimeUnit.SECONDS);
    private final double timeConstant;
    private final Vector3 filtered = new Vector3();
    private final Vector3 delta = new Vector3();
    private int sampleCount;
    private long lastTimestamp;

    /** Creates a filter with the given cut-off frequency in hertz. */
    public LowPassFilter(double cutOffFrequency)
    {
        // RC time constant in seconds; 1 Hz gives about 0.159 s.
        timeConstant = 1.0 / (2.0 * Math.PI * cutOffFrequency);
    }

    public int getSampleCount()
    {
        return sampleCount;
    }

    public void update(Vector3 measuredValue, long timestamp)
    {
        updateScaled(measuredValue, timestamp, 1.0);
    }

    public void updateScaled(Vector3 measuredValue,
                             long timestamp,
                             double scale)
    {
        sampleCount++;
        if (sampleCount == 1) {
            filtered.set(measuredValue);
            lastTimestamp = timestamp;
        } else {
            // scale stretches the elapsed time. With dt = 0.02 s and RC = 0.159 s, alpha ≈ 0.112,
            // so each sample moves the output about 11% of the way.
            double dt = (timestamp - lastTimestamp) * scale * SECONDS_PER_NANO;
            double alpha = dt / (timeConstant + dt);
            filtered.scale(1 - alpha);
            delta.set(measuredValue);
            delta.scale(alpha);
            Vector3.add(delta, filtered, filtered);
            lastTimestamp = timestamp;
        }
    }

    /**
     * Returns the internal vector itself, which later updates keep changing.
     */
    public Vector3 getFilteredValue()
    {
        return filtered;
    }

}
