package com.meldavex.wepano.core.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.meldavex.wepano.core.math.Matrix3;
import com.meldavex.wepano.core.math.Vector3;
import com.meldavex.wepano.core.sensor.filter.LowPassFilter;
import com.meldavex.wepano.core.sensor.listener.SensorListenerBase;

import java.util.Arrays;

import rx.functions.Action3;

/**
 * Tracks the device's rotation from the gyroscope, kept level by the gravity the accelerometer
 * reads, and calibrates the gyroscope: the rate (rad/s) it reads while the device rests is its
 * bias, taken off every reading. Each calibration found goes to calibrationListener.
 * The rotation maps device axes to the world's (z up; x and y keep the heading of the start).
 */
public class Calibrator extends SensorListenerBase {
    /** Readings within this rate (rad/s) of the bias count as rest. */
    private static final double REST_RATE = 0.05;
    /** Rest readings in a row that make one calibration. */
    private static final int REST_SAMPLES = 50;
    /** Share of the tilt that each gyroscope reading corrects. */
    private static final double LEVELLING = 0.02;

    public boolean calibrating, calibrated;
    public Action3<Double, Double, Double> calibrationListener;

    private final Matrix3 rotation = new Matrix3(), step = new Matrix3();
    private final Vector3 bias = new Vector3(), rate = new Vector3(), turn = new Vector3(),
            up = new Vector3(), measuredUp = new Vector3();
    private final LowPassFilter gravity = new LowPassFilter(2);
    private LowPassFilter rest = new LowPassFilter(0.5);
    private long lastTimestamp;

    public Calibrator() {
        rotation.setIdentity();
        up.set(0, 0, 1);
    }

    /** Listens to the gyroscope and accelerometer; calibrates unless calibrated. */
    public void start(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensors = Arrays.asList(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        calibrating = !calibrated;
        lastTimestamp = 0;
        start();
    }

    /** Sets the gyroscope bias (rad/s), such as one reported before. */
    public void setCalibration(double x, double y, double z) {
        bias.set(x, y, z);
        calibrated = true;
        calibrating = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        rate.set(event.values[0], event.values[1], event.values[2]);
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity.update(rate, event.timestamp);
            return;
        }
        // The turn rate: the reading less the bias.
        turn.set(bias);
        turn.scale(-1);
        Vector3.add(rate, turn, turn);
        if (turn.length() > REST_RATE) {
            rest = new LowPassFilter(0.5);
        } else {
            calibrate(event.timestamp);
        }
        if (lastTimestamp != 0) {
            turn.scale((event.timestamp - lastTimestamp) * 1e-9);
            RotationMath.fromRotationVector(turn, step);
            Matrix3.multiply(rotation, step, rotation);
            level();
        }
        lastTimestamp = event.timestamp;
    }

    private void calibrate(long timestamp) {
        rest.update(rate, timestamp);
        if (rest.getSampleCount() < REST_SAMPLES) return;
        bias.set(rest.getFilteredValue());
        rest = new LowPassFilter(0.5);
        calibrated = true;
        calibrating = false;
        if (calibrationListener != null) calibrationListener.call(bias.x, bias.y, bias.z);
    }

    /** Turns the rotation a little toward the one whose up is the measured gravity. */
    private void level() {
        if (gravity.getSampleCount() == 0) return;
        Matrix3.multiply(rotation, gravity.getFilteredValue(), measuredUp);
        RotationMath.rotationBetween(measuredUp, up, step);
        RotationMath.toRotationVector(step, measuredUp);
        measuredUp.scale(LEVELLING);
        RotationMath.fromRotationVector(measuredUp, step);
        Matrix3.multiply(step, rotation, rotation);
    }

    /** The rotation from device to world, row by row. */
    public float[] getRotationMatrix() {
        float[] matrix = new float[9];
        for (int i = 0; i < 9; i++) matrix[i] = (float) rotation.get(i / 3, i % 3);
        return matrix;
    }

    /** The device's orientation in the world: the rotation from world to device, row by row. */
    public float[] getOrientationMatrix() {
        float[] matrix = getRotationMatrix();
        float[] inverse = new float[9];
        for (int i = 0; i < 9; i++) inverse[i] = matrix[i % 3 * 3 + i / 3];
        return inverse;
    }
}
