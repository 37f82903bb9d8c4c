package com.meldavex.wepano.core.math;

/**
 * A vector in three dimensions.
 */
public class Vector3 {
    public double x, y, z;

    /** Sets x, y and z. */
    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Copies v. */
    public void set(Vector3 v) {
        set(v.x, v.y, v.z);
    }

    /** Scales by s. */
    public void scale(double s) {
        set(x * s, y * s, z * s);
    }

    /** The length. */
    public double length() {
        return Math.sqrt(dot(this, this));
    }

    /** Scales to length 1; a zero vector stays zero. */
    public void normalize() {
        double length = length();
        if (length > 0) scale(1 / length);
    }

    /** The dot product u . v. */
    public static double dot(Vector3 u, Vector3 v) {
        return u.x * v.x + u.y * v.y + u.z * v.z;
    }

    /** out = u x v; out may be u or v. */
    public static void cross(Vector3 u, Vector3 v, Vector3 out) {
        out.set(u.y * v.z - u.z * v.y, u.z * v.x - u.x * v.z, u.x * v.y - u.y * v.x);
    }

    /** out = u + v; out may be u or v. */
    public static void add(Vector3 u, Vector3 v, Vector3 out) {
        out.set(u.x + v.x, u.y + v.y, u.z + v.z);
    }
}
