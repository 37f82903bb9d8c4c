package com.meldavex.wepano.core.sensor;

import com.meldavex.wepano.core.math.Matrix3;
import com.meldavex.wepano.core.math.Vector3;

/**
 * Converts between rotation matrices and rotation vectors (axis times angle). All methods share
 * static scratch objects, so calls must not overlap across threads.
 */
public class RotationMath
{
    private static Vector3 tmpProduct;
    private static Vector3 tmpCross;
    private static Vector3 tmpVecA;
    private static Vector3 tmpVecB;
    private static Matrix3 tmpMatA;
    private static Matrix3 tmpMatB;

    static
    {
        tmpProduct = new Vector3();
        tmpCross = new Vector3();
        tmpVecA = new Vector3();
        tmpVecB = new Vector3();

        tmpMatA = new Matrix3();
        tmpMatB = new Matrix3();

        // This assignment may precede the declaration below only because that declaration has no
        // initializer; adding one would replace this value.
        scratchAxis = new Vector3();
    }

    private static Vector3 scratchAxis;

    /**
     * Convert a relative rotation matrix to a rotation vector
     * (axis scaled by angle). This function is safe from numerical singularities.
     */
    public static void toRotationVector(Matrix3 mat, Vector3 rotationVec)
    {
        // For a rotation, trace = 1 + 2cos(theta); the identity has trace 3, so cos(theta) = 1.
        double cosTheta = (mat.a(0, 0) + mat.a(1, 1) + mat.a(2, 2) - 1) * 0.5;
        double sinTheta;

        // The skew-symmetric part of a rotation matrix is the axis scaled by sin(theta).
        rotationVec.a( (mat.a(2, 1) - mat.a(1, 2)) / 2,
                       (mat.a(0, 2) - mat.a(2, 0)) / 2,
                       (mat.a(1, 0) - mat.a(0, 1)) / 2);
        sinTheta = rotationVec.a();

        if (cosTheta > 0.7071067811865476) {
            // theta < pi/4: asin is accurate here
            if (sinTheta > 0) { // sin_theta is exactly zero if theta is zero
                rotationVec.a(Math.asin(sinTheta) / sinTheta);
            }
        } else if (cosTheta > -0.7071067811865476) {
            // Away from 0 and pi, acos is well-conditioned
            rotationVec.a(Math.acos(cosTheta) / sinTheta);
        } else {
            // Near pi: recover the axis from the symmetric part of the matrix
            // and the angle as pi - asin(sin_theta).
            double angle = Math.asin(sinTheta);

            double rX = mat.a(0, 0) - cosTheta;
            double rY = mat.a(1, 1) - cosTheta;
            double rZ = mat.a(2, 2) - cosTheta;
            Vector3 axis = scratchAxis;

            if ((rX * rX > rY * rY) && (rX * rX > rZ * rZ)) { //first column of rot-matrix
                axis.a(rX,
                        (mat.a(1, 0) + mat.a(0, 1)) / 2,
                        (mat.a(0, 2) + mat.a(2, 0)) / 2);
            } else if (rY * rY > rZ * rZ) {
                axis.a((mat.a(1, 0) + mat.a(0, 1)) / 2,
                        rY,
                        (mat.a(2, 1) + mat.a(1, 2)) / 2);
            } else {
                axis.a((mat.a(0, 2) + mat.a(2, 0)) / 2,
                        (mat.a(2, 1) + mat.a(1, 2)) / 2,
                        rZ);
            }

            // The symmetric part fixes the axis only up to sign; the skew-symmetric part supplies
            // the sign.
            if (Vector3.a(axis, rotationVec) < 0) {
                axis.a(-1.0);
            }

            axis.b();
            // Theta is above 3pi/4 here, so asin returned pi - theta.
            axis.a(Math.PI - angle);

            rotationVec.a(axis);
        }

    }

    /**
     * Rodrigues' formula R = I + A[w]x + B[w]x^2 with A = oMagnitude, B = oMagnitude2. For w = (0,
     * 0, pi/2): A = 2/pi, B = 4/pi^2, giving R00 = 0, R01 = -1, R10 = 1.
     */
    public static void buildRotationMatrix(Vector3 omega, double oMagnitude, double oMagnitude2, Matrix3 output) {
        double xx = omega.a * omega.a;
        double yy = omega.b * omega.b;
        double zz = omega.c * omega.c;
        output.a(0, 0, 1.0 - (yy + zz) * oMagnitude2);
        output.a(1, 1, 1.0 - (zz + xx) * oMagnitude2);
        output.a(2, 2, 1.0 - (xx + yy) * oMagnitude2);

        double s = omega.c * oMagnitude;
        double c = omega.a * omega.b * oMagnitude2;
        output.a(0, 1, c - s);
        output.a(1, 0, c + s);

        s = omega.b * oMagnitude;
        c = omega.a * omega.c * oMagnitude2;
        output.a(0, 2, c + s);
        output.a(2, 0, c - s);

        s = omega.a * oMagnitude;
        c = omega.b * omega.c * oMagnitude2;
        output.a(1, 2, c - s);
        output.a(2, 1, c + s);
    }

    public static void fromRotationVector(Vector3 rotationVec, Matrix3 output)
    {
        double oMagnitude;
        double oMagnitude2 = 0.5;

        double thetaSquared = Vector3.a(rotationVec, rotationVec);
        double theta = Math.sqrt(thetaSquared);

        // For small angles, sin(theta)/theta and (1 - cos(theta))/theta^2 come from short series,
        // which avoids cancellation in the direct quotients.
        if (thetaSquared < 1.e-8) {
            oMagnitude = 1.0 - thetaSquared * 0.1666666716337204;
        } else if (thetaSquared < 1.e-6) {
            oMagnitude2 = 0.5 - 0.0416666679084301 * thetaSquared;
            oMagnitude = 1.0 - (1.0 - 0.1666666716337204 * thetaSquared) * (0.1666666716337204 * thetaSquared);
        } else {
            double invTheta = 1.0 / theta;
            oMagnitude = Math.sin(theta) * invTheta;
            oMagnitude2 = (1.0 - Math.cos(theta)) * (invTheta * invTheta);
        }

        buildRotationMatrix(rotationVec, oMagnitude, oMagnitude2, output);
    }

    /**
     * Compute the rotation matrix that turns direction a onto direction b.
     * The result stays the identity when a and b are parallel.
     */
    public static void rotationBetween(Vector3 a, Vector3 b, Matrix3 tmpMat)
    {
        tmpMat.b();

        Vector3.a(a, b, tmpCross);
        double sin = tmpCross.a();

        //Check if parallel
        if (sin != 0) {
            tmpVecA.a(a);
            tmpVecB.a(b);
            tmpCross.b();
            tmpVecA.b();
            tmpVecB.b();

            // Both frames share the cross-product axis, so mapping frame A onto frame B rotates
            // about that axis and carries a onto b.
            Matrix3 tmpMatA = RotationMath.tmpMatA;
            tmpMatA.a(0, tmpVecA);
            tmpMatA.a(1, tmpCross);
            Vector3.a(tmpCross, tmpVecA, tmpProduct);
            tmpMatA.a(2, tmpProduct);

            Matrix3 tmpMatB = RotationMath.tmpMatB;
            tmpMatB.a(0, tmpVecB);
            tmpMatB.a(1, tmpCross);
            Vector3.a(tmpCross, tmpVecB, tmpProduct);
            tmpMatB.a(2, tmpProduct);

            tmpMatA.d();
            Matrix3.b(tmpMatB, tmpMatA, tmpMat);
        }
    }

}
