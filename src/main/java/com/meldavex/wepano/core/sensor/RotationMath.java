/*
 * Converts between 3×3 rotation matrices and rotation vectors (axis scaled by angle in radians)
 * and builds the rotation that turns one direction onto another. fromRotationVector derives the
 * Rodrigues coefficients and hands them to buildRotationMatrix. toRotationVector inverts that map,
 * choosing a formula by angle. Results go into caller-supplied objects, but some methods also
 * write static scratch objects shared by all callers.
 */
package com.meldavex.wepano.core.sensor;

import com.meldavex.wepano.core.math.Matrix3;
import com.meldavex.wepano.core.math.Vector3;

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

        // Its declaration below has no initializer, so this value survives.
        scratchAxis = new Vector3();
    }

    private static Vector3 scratchAxis;

    /**
     * Convert a relative rotation matrix to a rotation vector
     * (axis scaled by angle). This function is safe from numerical singularities.
     */
    public static void toRotationVector(Matrix3 mat, Vector3 rotationVec)
    {
        // The trace of a rotation is 1 + 2cos θ; the identity gives (3 − 1)/2 = 1.
        double cosTheta = (mat.get(0, 0) + mat.get(1, 1) + mat.get(2, 2) - 1) * 0.5;
        double sinTheta;

        // Half the antisymmetric part is sin θ times the unit axis, and it keeps the axis sign.
        rotationVec.set( (mat.get(2, 1) - mat.get(1, 2)) / 2,
                       (mat.get(0, 2) - mat.get(2, 0)) / 2,
                       (mat.get(1, 0) - mat.get(0, 1)) / 2);
        sinTheta = rotationVec.length();

        if (cosTheta > 0.7071067811865476) {
            // theta < pi/4: asin is accurate here
            if (sinTheta > 0) { // sin_theta is exactly zero if theta is zero
                rotationVec.scale(Math.asin(sinTheta) / sinTheta);
            }
        } else if (cosTheta > -0.7071067811865476) {
            // Away from 0 and pi, acos is well-conditioned
            rotationVec.scale(Math.acos(cosTheta) / sinTheta);
        } else {
            // Near pi: recover the axis from the symmetric part of the matrix
            // and the angle as pi - asin(sin_theta).
            double angle = Math.asin(sinTheta);

            double rX = mat.get(0, 0) - cosTheta;
            double rY = mat.get(1, 1) - cosTheta;
            double rZ = mat.get(2, 2) - cosTheta;
            Vector3 axis = scratchAxis;

            // The column with the largest diagonal gives the best-conditioned axis. A half turn
            // about z, diag(−1, −1, 1), gives cosTheta = −1, rZ = 2 and the others 0, so the axis
            // is (0, 0, 2).
            if ((rX * rX > rY * rY) && (rX * rX > rZ * rZ)) { //first column of rot-matrix
                axis.set(rX,
                        (mat.get(1, 0) + mat.get(0, 1)) / 2,
                        (mat.get(0, 2) + mat.get(2, 0)) / 2);
            } else if (rY * rY > rZ * rZ) {
                axis.set((mat.get(1, 0) + mat.get(0, 1)) / 2,
                        rY,
                        (mat.get(2, 1) + mat.get(1, 2)) / 2);
            } else {
                axis.set((mat.get(0, 2) + mat.get(2, 0)) / 2,
                        (mat.get(2, 1) + mat.get(1, 2)) / 2,
                        rZ);
            }

            // The symmetric part loses the axis sign, so the sign is taken from the antisymmetric
            // estimate.
            if (Vector3.dot(axis, rotationVec) < 0) {
                axis.scale(-1.0);
            }

            axis.normalize();
            // Here asin yields π − θ, so this restores θ; the half-turn example ends as (0, 0, π).
            axis.scale(Math.PI - angle);

            rotationVec.set(axis);
        }

    }

    /**
     * Fills output with I + oMagnitude·[ω]× + oMagnitude2·[ω]×², where [ω]× is omega's
     * cross-product matrix; each off-diagonal pair shares the term c and takes the skew term s
     * with opposite signs.
     */
    public static void buildRotationMatrix(Vector3 omega, double oMagnitude, double oMagnitude2, Matrix3 output) {
        double xx = omega.x * omega.x;
        double yy = omega.y * omega.y;
        double zz = omega.z * omega.z;
        output.set(0, 0, 1.0 - (yy + zz) * oMagnitude2);
        output.set(1, 1, 1.0 - (zz + xx) * oMagnitude2);
        output.set(2, 2, 1.0 - (xx + yy) * oMagnitude2);

        double s = omega.z * oMagnitude;
        double c = omega.x * omega.y * oMagnitude2;
        output.set(0, 1, c - s);
        output.set(1, 0, c + s);

        s = omega.y * oMagnitude;
        c = omega.x * omega.z * oMagnitude2;
        output.set(0, 2, c + s);
        output.set(2, 0, c - s);

        s = omega.x * oMagnitude;
        c = omega.y * omega.z * oMagnitude2;
        output.set(1, 2, c - s);
        output.set(2, 1, c + s);
    }

    public static void fromRotationVector(Vector3 rotationVec, Matrix3 output)
    {
        double oMagnitude;
        double oMagnitude2 = 0.5;

        double thetaSquared = Vector3.dot(rotationVec, rotationVec);
        double theta = Math.sqrt(thetaSquared);

        // For tiny θ, series in θ² replace sin θ/θ and (1 − cos θ)/θ² so the code never divides by
        // θ. θ = 1e-5 gives θ² = 1e-10, which takes the first branch and leaves oMagnitude2 at
        // 0.5.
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
        // This stays the result when the cross product is exactly zero, including for opposite
        // directions.
        tmpMat.setIdentity();

        Vector3.cross(a, b, tmpCross);
        double sin = tmpCross.length();

        //Check if parallel
        if (sin != 0) {
            // Copies are made so the inputs are not normalized in place.
            tmpVecA.set(a);
            tmpVecB.set(b);
            tmpCross.normalize();
            tmpVecA.normalize();
            tmpVecB.normalize();

            Matrix3 tmpMatA = RotationMath.tmpMatA;
            // The columns a, n and n×a form an orthonormal frame; the B frame uses b with the same
            // normal n.
            tmpMatA.setColumn(0, tmpVecA);
            tmpMatA.setColumn(1, tmpCross);
            Vector3.cross(tmpCross, tmpVecA, tmpProduct);
            tmpMatA.setColumn(2, tmpProduct);

            Matrix3 tmpMatB = RotationMath.tmpMatB;
            tmpMatB.setColumn(0, tmpVecB);
            tmpMatB.setColumn(1, tmpCross);
            Vector3.cross(tmpCross, tmpVecB, tmpProduct);
            tmpMatB.setColumn(2, tmpProduct);

            // Aᵀ inverts the orthonormal A, so B·Aᵀ maps a onto b and leaves n fixed.
            tmpMatA.transpose();
            Matrix3.multiply(tmpMatB, tmpMatA, tmpMat);
        }
    }

}
