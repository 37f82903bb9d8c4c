/*
 * Receiver for panorama capture events: shot progress and position, calibration result, stitching
 * progress and completion, and user messages.
 */
package com.meldavex.wepano.interfaces;

public interface PanoramaCallbacks {

    void onPictureTaking();

    void onPictureShuttered();

    void onPictureLocated(MatrixWrapper m);

    void onPictureTaken(int count, String lastPic, MatrixWrapper m);

    void onCalibrated(Double x, Double y, Double z);

    void onStitchFinished(String pic256);

    void onStitchProgress(int progress);

    void showToast(String message);

}
