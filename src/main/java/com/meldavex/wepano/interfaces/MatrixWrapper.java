package com.meldavex.wepano.interfaces;

/**
 * A rotation matrix handed to Unity: data holds its nine values row by row.
 */
public class MatrixWrapper {
    public float[] data;

    public MatrixWrapper(float[] matrix) {
        this(matrix, false);
    }

    /** Copies the row-major matrix, transposed when transpose is true. */
    public MatrixWrapper(float[] matrix, boolean transpose) {
        data = new float[9];
        for (int i = 0; i < 9; i++) data[i] = matrix[transpose ? i % 3 * 3 + i / 3 : i];
    }
}
