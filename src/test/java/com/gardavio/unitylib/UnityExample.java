/*
 * Drives MainActivity the way the Unity side does and prints what comes back instead of asserting
 * it. playUnity registers a printing WepanoHandler, then calls the WepanoInterface entry points in
 * turn, answering each picker, camera and permission request through SystemAnswers and pumping the
 * main looper with runFor in between. captureAndGimbal prepares a shadowed back camera and
 * sensors, takes two pictures through the panorama interface, writes the metadata the stitch step
 * is given and stitches. It then scans for, connects to and moves the gimbal through the robot
 * interface.
 */
package com.gardavio.unitylib;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.gardavio.unitylib.activity.MainActivity;
import com.gardavio.unitylib.unity.WepanoHandler;
import com.gardavio.unitylib.unity.WepanoInterface;
import com.meldavex.wepano.ble.PanoramaCameraTest;
import com.meldavex.wepano.interfaces.IPanoramaInterface;
import com.meldavex.wepano.interfaces.IRobotInterface;
import com.meldavex.wepano.interfaces.InterfaceEntry;
import com.meldavex.wepano.interfaces.MatrixWrapper;
import com.meldavex.wepano.interfaces.PanoramaCallbacks;
import com.meldavex.wepano.interfaces.RobotCallbacks;
import com.yusufolokoba.natcam.NatCam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import example.gimbal.SmoothQGimbal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part (README): opens MainActivity, registers a WepanoHandler that prints what it
 * receives and calls WepanoInterface as Unity's scripts do. The system's pickers and camera answer
 * through Robolectric. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityExample {
    /**
     * Set by each run to the MainActivity it builds.
     */
    private MainActivity activity;

    @Test
    public void playUnity() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The handler's three callbacks only print, so the run shows what the library sends back
        // rather than checking it.
        WepanoInterface.setHandler(new WepanoHandler() {
            @Override
            public void Invoke(String method, String data) {
                System.out.println("Unity <- " + method + " " + data);
            }

            @Override
            public void ResultTextures(int texture1, int texture2, int texture3, int texture4, boolean verticalFlip,
                                       int imageWidth, int imageHeight, int paddingLeft, int paddingTop) {
                System.out.println("Unity <- textures " + texture1 + "," + texture2 + "," + texture3 + "," + texture4
                        + " of " + imageWidth + "x" + imageHeight + " padded " + paddingLeft + "," + paddingTop);
            }

            @Override
            public void ResultThumbnail(String thumbnailPath, int textureId, boolean verticalFlip, int imageWidth, int imageHeight) {
                System.out.println("Unity <- thumbnail texture " + textureId + " of " + imageWidth + "x" + imageHeight);
            }
        });
        // Waits about 400 ms of real time so startup work can show its dialog; the class of the
        // latest dialog is printed before dismissSplash closes it.
        runFor(400);
        System.out.println("MainActivity shows " + ShadowDialog.getLatestDialog().getClass().getSimpleName() + "; Unity dismisses it");
        activity.dismissSplash();

        // The gallery picks a photo the run put in the MediaStore.
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "pano.jpg");
        // Inserts an image row and writes a 1024 by 512 JPEG into it, so the URI handed back as
        // the gallery result points at real image data.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        try (OutputStream out = activity.getContentResolver().openOutputStream(picked)) {
            Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        WepanoInterface.choosePhoto(activity);
        // SystemAnswers.result takes the intent choosePhoto started for a result and answers
        // RESULT_OK with the inserted URI as data.
        SystemAnswers.result(activity, new Intent().setData(picked));
        // The camera writes its photo where it was told.
        WepanoInterface.takePhotoAndResult(activity);
        // peek leaves the camera intent queued so the SystemAnswers.result call below can still
        // take it; its EXTRA_OUTPUT URI receives a 640 by 480 JPEG before the answer with null
        // data, as from a camera that saved to the given output.
        Uri output = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SystemAnswers.result(activity, null);

        // A 1001 by 500 PNG in the app's files folder serves as the panorama for the load,
        // thumbnail and compress calls; compressImage gets quality 60 and a bare output name.
        File pano = new File(activity.getFilesDir(), "pano.png");
        try (FileOutputStream out = new FileOutputStream(pano)) {
            Bitmap.createBitmap(1001, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WepanoInterface.loadPanorama(activity, pano.getPath());
        WepanoInterface.loadThumbnail(activity, pano.getPath());
        WepanoInterface.compressImage(pano.getPath(), "pano_small.jpg", 60);

        // Each permission request is answered right after the call that made it, granting all it
        // asked for; the second answer goes to whatever recordAudio requested last.
        WepanoInterface.requestCameraPermission(activity);
        SystemAnswers.permissions(activity, true);
        WepanoInterface.recordAudio(activity, 1);
        SystemAnswers.permissions(activity, true);
        // After a short run the audio button is found in the latest dialog and its window position
        // read, so the touch lands 10 pixels inside its top-left corner.
        runFor(50);
        View button = ShadowDialog.getLatestDialog().findViewById(R.id.audio_dialog_btn);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no ACTION_UP, so the button stays pressed through the
        // next 1500 ms of looper time.
        button.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        runFor(1500);

        // The short run lets the toast get posted before ShadowToast reads its text.
        WepanoInterface.showToast(activity, "Hello from Unity");
        runFor(20);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        WepanoInterface.onPanoItemClick(activity, new String[]{pano.getPath()});
        // The token is printed in quotes so an empty one still shows in the output.
        System.out.println("getToken: \"" + WepanoInterface.getToken() + "\"");
        WepanoInterface.returnNative(activity);
        // getNextStartedActivity removes the intent returnNative started and prints the short
        // class name of its target.
        System.out.println("returnNative opens " + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        // Clearing the handler keeps the printing handler from outliving this run.
        WepanoInterface.clearHandler();
    }

    /** Unity's capture scene and gimbal: the interfaces InterfaceEntry hands out. */
    @Test
    @Config(shadows = PanoramaCameraTest.PictureCamera.class)
    public void captureAndGimbal() throws Exception {
        // Registers camera 0 with a default CameraInfo and fills its parameters with picture and
        // preview size lists, a 60 degree horizontal view angle and focus, flash and scene mode
        // lists; the Config annotation swaps in PictureCamera as the camera shadow.
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        Camera.Parameters params = NatCam.getCamera().getCamera().getParameters();
        params.set("picture-size-values", "1600x1200,640x480");
        params.set("preview-size-values", "1280x720,640x480");
        params.set("horizontal-view-angle", "60");
        params.set("focus-mode-values", "auto,continuous-picture");
        params.set("flash-mode-values", "off,torch");
        params.set("scene-mode-values", "auto,night");
        // The gyroscope and accelerometer are added before the activity is built, so they are in
        // the sensor list when MainActivity starts.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // onPictureTaken turns each shot's matrix into one line of its values, each followed by a
        // space; shots both counts finished pictures and later becomes gyroscopes.meta.
        List<String> shots = new ArrayList<>();
        IPanoramaInterface camera = InterfaceEntry.getPanoramaInterface(new PanoramaCallbacks() {
            public void onPictureTaking() { }
            public void onPictureShuttered() { }
            public void onPictureLocated(MatrixWrapper m) { }
            public void onPictureTaken(int texture, String path, MatrixWrapper m) {
                StringBuilder line = new StringBuilder();
                for (float value : m.data) line.append(value).append(' ');
                shots.add(line.toString());
                System.out.println("Capture <- picture " + path);
            }
            public void onCalibrated(Double x, Double y, Double z) { }
            public void onStitchFinished(String path) { System.out.println("Capture <- panorama " + path); }
            public void onStitchProgress(int progress) { }
            public void showToast(String message) { }
        }, activity);
        runFor(200);
        // startCapture returns the session folder path that the meta files and picture paths below
        // are built on.
        String session = camera.startCapture("Equirectangular");
        for (int i = 0; i < 2; i++) {
            // Picture i is requested, then waited for: up to 200 rounds of about 20 ms, about 4 s,
            // ending as soon as shots holds i + 1 entries, so the second request normally follows
            // the first finished picture.
            camera.takePicture(i, 640, 480, 160, 120);
            int taken = i + 1;
            for (int wait = 0; wait < 200 && shots.size() < taken; wait++) runFor(20);
        }
        // With two shots the file holds two lines joined by one newline and no trailing newline;
        // session.meta is an empty JSON object.
        Files.write(new File(session, "gyroscopes.meta").toPath(), String.join("\n", shots).getBytes());
        Files.write(new File(session, "session.meta").toPath(), "{}".getBytes());
        // The paths take 0.jpg and 1.jpg in the session folder, matching the indices passed to
        // takePicture; the two float arrays hold one zero per picture.
        camera.startStitch(false, false, new String[]{session + "/0.jpg", session + "/1.jpg"},
                new float[]{0, 0}, new float[]{0, 0}, 2);
        // 3 s of real time is left for stitching, whose result arrives through onStitchFinished.
        runFor(3000);

        // Location and both Bluetooth permissions are granted and the default adapter enabled
        // before any scan starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Built with the same device string that connect uses below; the reference is not kept.
        new SmoothQGimbal("C4:7C:8D:60:00:01");
        IRobotInterface robot = InterfaceEntry.getRobotInterface(new RobotCallbacks() {
            public void onBLEStateChanged(String state) { System.out.println("Gimbal <- state " + state); }
            public void onConnected(boolean result) { System.out.println("Gimbal <- connected " + result); }
            public void onScanResulted(String json) { System.out.println("Gimbal <- found " + json); }
            public void onOrientationSent(boolean result) { }
            public void onOrientationResulted(boolean result, int yaw, int pitch, int roll) {
                System.out.println("Gimbal <- yaw " + yaw + " pitch " + pitch + " roll " + roll);
            }
            public void onOrientationSet(boolean result) { System.out.println("Gimbal <- set " + result); }
        }, activity);
        // Scan, connect, move and read back each get a fixed stretch of looper time so their
        // callbacks can print; setOrientations passes 30, -10 and 0 with 500 as the last argument.
        robot.startScan();
        runFor(1500);
        robot.finishScan();
        robot.connect("C4:7C:8D:60:00:01");
        runFor(1500);
        robot.setOrientations(30, -10, 0, 500);
        runFor(3000);
        robot.getOrientations();
        runFor(1000);
        robot.dispose();
    }

    /**
     * Runs on wall-clock time: sleeps 20 ms, then runs due main looper tasks, until the span has
     * passed, so work from other threads can post back; runFor(400) gives about 20 rounds.
     */
    private static void runFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
