package com.meldavex.wepano.core.math;

/**
 * A vector in three dimensions: (a, b, c) are its x, y and z.
 */
public class Vector3 {
    public double a, b, c;

    /** Sets x, y and z. */
    public void a(double x, double y, double z) {
        a = x;
        b = y;
        c = z;
    }

    /** Copies v. */
    public void a(Vector3 v) {
        a(v.a, v.b, v.c);
    }

    /** Scales by s. */
    public void a(double s) {
        a(a * s, b * s, c * s);
    }

    /** The length. */
    public double a() {
        return Math.sqrt(a(this, this));
    }

    /** Scales to length 1; a zero vector stays zero. */
    public void b() {
        double length = a();
        if (length > 0) a(1 / length);
    }

    /** The dot product u . v. */
    public static double a(Vector3 u, Vector3 v) {
        return u.a * v.a + u.b * v.b + u.c * v.c;
    }

    /** out = u x v; out may be u or v. */
    public static void a(Vector3 u, Vector3 v, Vector3 out) {
        out.a(u.b * v.c - u.c * v.b, u.c * v.a - u.a * v.c, u.a * v.b - u.b * v.a);
    }

    /** out = u + v; out may be u or v. */
    public static void b(Vector3 u, Vector3 v, Vector3 out) {
        out.a(u.a + v.a, u.b + v.b, u.c + v.c);
    }
}
