package com.meldavex.wepano.core.math;

/**
 * A 3 x 3 matrix of doubles, zero when made.
 */
public class Matrix3 {
    private final double[] m = new double[9];

    /** The value at row r, column c. */
    public double get(int r, int c) {
        return m[r * 3 + c];
    }

    /** Sets the value at row r, column c. */
    public void set(int r, int c, double value) {
        m[r * 3 + c] = value;
    }

    /** Sets column c to v. */
    public void setColumn(int c, Vector3 v) {
        set(0, c, v.x);
        set(1, c, v.y);
        set(2, c, v.z);
    }

    /** Makes this the identity. */
    public void setIdentity() {
        for (int i = 0; i < 9; i++) m[i] = i % 4 == 0 ? 1 : 0;
    }

    /** Transposes this in place. */
    public void transpose() {
        for (int r = 0; r < 3; r++) {
            for (int c = r + 1; c < 3; c++) {
                double value = get(r, c);
                set(r, c, get(c, r));
                set(c, r, value);
            }
        }
    }

    /** out = x y; out may be x or y. */
    public static void multiply(Matrix3 x, Matrix3 y, Matrix3 out) {
        double[] product = new double[9];
        for (int i = 0; i < 9; i++) {
            for (int k = 0; k < 3; k++) product[i] += x.get(i / 3, k) * y.get(k, i % 3);
        }
        System.arraycopy(product, 0, out.m, 0, 9);
    }

    /** out = x v; out may be v. */
    public static void multiply(Matrix3 x, Vector3 v, Vector3 out) {
        out.set(x.get(0, 0) * v.x + x.get(0, 1) * v.y + x.get(0, 2) * v.z,
                x.get(1, 0) * v.x + x.get(1, 1) * v.y + x.get(1, 2) * v.z,
                x.get(2, 0) * v.x + x.get(2, 1) * v.y + x.get(2, 2) * v.z);
    }
}
