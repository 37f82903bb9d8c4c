package com.yusufolokoba.natcam;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the NatCam camera plug-in: its camera is an android.hardware.Camera, the first
 * back-facing one (else camera 0), opened with its preview running on first use.
 */
public class NatCam {
    private static Device device;

    /** The running camera. */
    public static synchronized Device getCamera() {
        if (device == null) {
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    id = i;
                    break;
                }
            }
            Camera camera = Camera.open(id);
            try {
                camera.setPreviewTexture(new SurfaceTexture(0));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            camera.startPreview();
            device = new Device(camera);
        }
        return device;
    }

    /** A camera of the plug-in. */
    public static class Device {
        private final Camera camera;

        Device(Camera camera) {
            this.camera = camera;
        }

        public Camera getCamera() {
            return camera;
        }

        /**
         * Sets the focus mode: 2 focuses when asked (auto), 8 focuses continuously for pictures.
         * A mode the camera does not support leaves the focus as it is.
         */
        public void setFocusMode(int mode) {
            String value = mode == 2 ? Camera.Parameters.FOCUS_MODE_AUTO
                    : mode == 8 ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null;
            Camera.Parameters params = camera.getParameters();
            List<String> supported = params.getSupportedFocusModes();
            if (value != null && supported != null && supported.contains(value)) {
                params.setFocusMode(value);
                camera.setParameters(params);
            }
        }
    }
}
