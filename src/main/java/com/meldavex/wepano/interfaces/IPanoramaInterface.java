/*
 * Contract for the panorama capture side. It covers lifecycle hooks, gyroscope and calibration
 * state, orientation readout, camera setup and field of view, preview and capture resolutions,
 * taking numbered shots, and stitching images from their paths with horizontal and vertical
 * angles.
 */
package com.meldavex.wepano.interfaces;

import android.app.Activity;
import android.hardware.Camera;

public interface IPanoramaInterface
{
    boolean canDisableShutterSound();

    void dispose();

    void onPause();

    void onResume();

    boolean isGyroscopeAvailable();

    void setCalibration(double x, double y, double z);

    MatrixWrapper getOrientation();

    int getIMUOrientation();

    void setExperimentalMode(boolean checked);

    void setTorchMode(boolean checked);

    void setNightMode(boolean checked);

    /**
     * The image paths and the two angle arrays are passed together with a separate picture count.
     */
    void startStitch(boolean round, boolean portrait, String[] imagePaths, float[] angleH, float[] angleV, int picCount);

    void discardContents();

    void cancelTaking();

    void takePicture(int shotIndex, int width, int height, int thumbWidth, int thumbHeight);

    void setCameraParameters(Camera.Parameters p);

    void discardCapture();

    String startCapture(String name);

    void setAutomatic(boolean checked);

    boolean isCalibrated();

    void clearFocus();

    void setCameraDisplayOrientation(Activity activity, Camera camera);

    boolean isCalibrating();

    float getVerticalFOV();

    float getHorizontalFOV();

    void setTargetHit();

    Camera.Parameters getCameraParameters();

    Camera.Parameters getCameraParameters(boolean sync);

    int getPreviewResolutionH();

    int getPreviewResolutionV();

    int getCameraResolutionH();

    int getCameraResolutionV();

    Camera getCamera();

}
