/*
 * Checks RotationMath by exact matrix entries, round trips between rotation vectors and matrices,
 * and turns of one direction onto another, each result written into a caller-supplied Matrix3 or
 * Vector3.
 */
package com.meldavex.wepano.core.sensor;

import static org.junit.Assert.assertEquals;

import com.meldavex.wepano.core.math.Matrix3;
import com.meldavex.wepano.core.math.Vector3;

import org.junit.Test;

public class RotationMathTest {

    @Test
    public void convertsBetweenRotationVectorsAndMatrices() {
        Matrix3 r = new Matrix3();
        // A quarter turn about z sends x to y, so r(1,0) is 1 and r(0,1) is -1.
        RotationMath.fromRotationVector(vector(0, 0, Math.PI / 2), r);
        assertEquals(0, r.get(0, 0), 1e-12);
        assertEquals(-1, r.get(0, 1), 1e-12);
        assertEquals(1, r.get(1, 0), 1e-12);
        assertEquals(1, r.get(2, 2), 1e-12);

        // There and back, from angles near zero to angles near pi.
        Vector3 back = new Vector3();
        // The vector lengths, which are the angles, run from 1e-5 to about 3.1, just under pi.
        for (Vector3 v : new Vector3[]{vector(1e-5, 0, 0), vector(0, 5e-4, 0), vector(0.3, -0.2, 0.1),
                vector(0, 0, -2), vector(0.02, 3.1, 0)}) {
            RotationMath.fromRotationVector(v, r);
            RotationMath.toRotationVector(r, back);
            assertEquals(v.x, back.x, 1e-9);
            assertEquals(v.y, back.y, 1e-9);
            assertEquals(v.z, back.z, 1e-9);
        }

        // The rotation between two directions turns the one onto the other.
        RotationMath.rotationBetween(vector(1, 0, 0), vector(0, 1, 1), r);
        // The result is the unit vector along (0, 1, 1), so the target's length does not count.
        Matrix3.multiply(r, vector(1, 0, 0), back);
        assertEquals(0, back.x, 1e-12);
        assertEquals(Math.sqrt(0.5), back.y, 1e-12);
        assertEquals(Math.sqrt(0.5), back.z, 1e-12);
        // Parallel directions of different length must give the identity exactly.
        RotationMath.rotationBetween(vector(1, 0, 0), vector(2, 0, 0), r);
        assertEquals(1, r.get(1, 1), 0);
        assertEquals(0, r.get(0, 1), 0);
    }

    private static Vector3 vector(double x, double y, double z) {
        Vector3 v = new Vector3();
        v.set(x, y, z);
        return v;
    }
}
