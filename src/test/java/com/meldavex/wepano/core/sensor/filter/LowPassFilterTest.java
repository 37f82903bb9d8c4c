package com.meldavex.wepano.core.sensor.filter;

import static org.junit.Assert.assertEquals;

import com.meldavex.wepano.core.math.Vector3;

import org.junit.Test;

public class LowPassFilterTest {

    @Test
    public void followsTheReadingsByTheirSpacingInTime() {
        LowPassFilter filter = new LowPassFilter(1);
        filter.update(vector(10), 0);
        assertEquals(10, filter.getFilteredValue().x, 0);

        // A 1 Hz cut-off over 20 ms moves about 0.11 of the way.
        double alpha = 0.02 / (1 / (2 * Math.PI) + 0.02);
        filter.update(vector(0), 20_000_000L);
        assertEquals(10 * (1 - alpha), filter.getFilteredValue().x, 1e-9);
        assertEquals(0.11, alpha, 0.005);

        // No time passed: no change. Half of a 40 ms step counts as 20 ms.
        filter.update(vector(100), 20_000_000L);
        assertEquals(10 * (1 - alpha), filter.getFilteredValue().x, 1e-9);
        filter.updateScaled(vector(0), 60_000_000L, 0.5);
        assertEquals(10 * (1 - alpha) * (1 - alpha), filter.getFilteredValue().x, 1e-9);
        assertEquals(4, filter.getSampleCount());
    }

    private static Vector3 vector(double x) {
        Vector3 v = new Vector3();
        v.set(x, 0, 0);
        return v;
    }
}
