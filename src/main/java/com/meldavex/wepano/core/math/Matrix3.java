package com.meldavex.wepano.core.math;

/**
 * A 3 x 3 matrix of doubles, zero when made.
 */
public class Matrix3 {
    private final double[] m = new double[9];

    /** The value at row r, column c. */
    public double a(int r, int c) {
        return m[r * 3 + c];
    }

    /** Sets the value at row r, column c. */
    public void a(int r, int c, double value) {
        m[r * 3 + c] = value;
    }

    /** Sets column c to v. */
    public void a(int c, Vector3 v) {
        a(0, c, v.a);
        a(1, c, v.b);
        a(2, c, v.c);
    }

    /** Makes this the identity. */
    public void b() {
        for (int i = 0; i < 9; i++) m[i] = i % 4 == 0 ? 1 : 0;
    }

    /** Transposes this in place. */
    public void d() {
        for (int r = 0; r < 3; r++) {
            for (int c = r + 1; c < 3; c++) {
                double value = a(r, c);
                a(r, c, a(c, r));
                a(c, r, value);
            }
        }
    }

    /** out = x y; out may be x or y. */
    public static void b(Matrix3 x, Matrix3 y, Matrix3 out) {
        double[] product = new double[9];
        for (int i = 0; i < 9; i++) {
            for (int k = 0; k < 3; k++) product[i] += x.a(i / 3, k) * y.a(k, i % 3);
        }
        System.arraycopy(product, 0, out.m, 0, 9);
    }

    /** out = x v; out may be v. */
    public static void a(Matrix3 x, Vector3 v, Vector3 out) {
        out.a(x.a(0, 0) * v.a + x.a(0, 1) * v.b + x.a(0, 2) * v.c,
                x.a(1, 0) * v.a + x.a(1, 1) * v.b + x.a(1, 2) * v.c,
                x.a(2, 0) * v.a + x.a(2, 1) * v.b + x.a(2, 2) * v.c);
    }
}
