/*
 * Drives the panorama interface under Robolectric the way the capture scene does. A shadowed
 * Camera answers takePicture by encoding a one-colour JPEG, and a Scene records every callback as
 * a string, so each test can assert the exact order of events. setUp registers a back camera with
 * deliberately unordered size lists plus focus, flash and scene lists, resets the shadow's static
 * state, and adds fake gyroscope and accelerometer sensors. Tests that control time swap RxJava's
 * computation scheduler for a TestScheduler, and await polls the main looper until background work
 * such as saving or stitching becomes visible.
 */
package com.meldavex.wepano.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;

import com.meldavex.wepano.core.projection.ProjectionType;
import com.meldavex.wepano.core.util.Callback;
import com.meldavex.wepano.interfaces.IPanoramaInterface;
import com.meldavex.wepano.interfaces.InterfaceEntry;
import com.meldavex.wepano.interfaces.MatrixWrapper;
import com.meldavex.wepano.interfaces.PanoramaCallbacks;
import com.meldavex.wepano.stitch.LightCycleStitcher;
import com.meldavex.wepano.stitch.StitchSession;
import com.yusufolokoba.natcam.NatCam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * Unity's capture scene: it gets the panorama interface and drives it as the player does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PanoramaCameraTest.PictureCamera.class)
public class PanoramaCameraTest {

    /** The camera takes a picture: the shutter, then a JPEG of the picture size set, in one colour. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Fills every synthesised picture; tests change it between shots to tell the photos apart
         * in the stitched panorama.
         */
        static int colour;
        /**
         * When non-null, these bytes go to the JPEG callback in place of the encoded bitmap, which
         * lets a test feed picture data that is not a valid photo.
         */
        static byte[] picture;
        /**
         * While true, takePicture returns at once with no shutter and no JPEG, so the shot stays
         * in flight for as long as the test needs.
         */
        static boolean held;
        /**
         * The real Camera supplies the picture size that the code under test chose, and it is
         * handed back to the JPEG callback.
         */
        @RealObject
        private Camera camera;

        /**
         * Follows a device's order: the shutter callback first, then the JPEG. The raw and
         * postview callbacks are never called. The bitmap takes the picture size from the
         * parameters at call time, so it reflects whatever size the interface just set.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            // Returning before the shutter means no callback ever arrives, so the caller stays
            // waiting.
            if (held) return;
            shutter.onShutter();
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap image = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            image.eraseColor(colour);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(picture != null ? picture : out.toByteArray(), camera);
        }
    }

    /** What the scene is told, in order. */
    static class Scene implements PanoramaCallbacks {
        /**
         * Copy-on-write lets the test thread read and clear the list while callbacks add to it
         * from other threads.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * The orientation matrices are kept in arrival order. The matrices in taken are later
         * written out line by line as the stitch's orientation file.
         */
        final List<MatrixWrapper> located = new ArrayList<>(), taken = new ArrayList<>();

        public void onPictureTaking() { events.add("taking"); }
        public void onPictureShuttered() { events.add("shuttered"); }
        public void onPictureLocated(MatrixWrapper m) { events.add("located"); located.add(m); }
        /**
         * The path is part of the event so tests can check the saved file name, which is the
         * picture index followed by .jpg.
         */
        public void onPictureTaken(int texture, String path, MatrixWrapper m) { events.add("taken " + path); taken.add(m); }
        public void onCalibrated(Double x, Double y, Double z) { events.add("calibrated " + x + " " + y + " " + z); }
        public void onStitchFinished(String path) { events.add("finished " + path); }
        public void onStitchProgress(int progress) { events.add("progress " + progress); }
        public void showToast(String message) { events.add("toast " + message); }
    }

    /**
     * JUnit creates a new test instance per test, so each test starts with an empty event list.
     */
    private final Scene scene = new Scene();
    private Activity activity;
    private Camera camera;
    private SensorManager sensors;
    private Sensor gyroscope, accelerometer;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // This orientation is what getIMUOrientation reports. It also gives a display orientation
        // of 90 at rotation 0 and 0 at rotation 90.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        camera = NatCam.getCamera().getCamera();
        Camera.Parameters params = camera.getParameters();
        // The largest entries are not listed first (1600x1200 among the picture sizes, 1920x1080
        // among the preview sizes), so cameraFacts shows that sizes are chosen by size, not by
        // position.
        params.set("picture-size-values", "1280x720,1600x1200,800x600,640x480,320x240");
        params.set("preview-size-values", "1280x720,1920x1080,640x480");
        // With the largest picture size at 4:3, the vertical field of view expected in cameraFacts
        // is 60 × 1200 / 1600 = 45.
        params.set("horizontal-view-angle", "60");
        params.set("focus-mode-values", "auto,continuous-picture,fixed");
        params.set("flash-mode-values", "off,torch");
        params.set("scene-mode-values", "auto,night");
        params.set("rt-hdr", "off");
        // These are static fields of the shadow and outlive each test, so they are reset here.
        PictureCamera.colour = Color.RED;
        PictureCamera.picture = null;
        PictureCamera.held = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors must be registered before the interface is created: isGyroscopeAvailable
        // looks for the gyroscope, and the calibrator listens to both.
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(gyroscope);
        shadowOf(sensors).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        // Undoes any TestScheduler installed as the computation scheduler, so later tests run on
        // real time again.
        RxJavaHooks.reset();
        // PanoramaCamera.autoMode is static, so it is cleared here to keep automatic mode from
        // carrying into the next test.
        PanoramaCamera.autoMode = false;
    }

    @Test
    public void cameraFacts() {
        IPanoramaInterface pano = InterfaceEntry.getPanoramaInterface(scene, activity);

        // The largest sizes, wherever they are listed.
        assertEquals(1600, pano.getCameraResolutionH());
        assertEquals(1200, pano.getCameraResolutionV());
        assertEquals(1920, pano.getPreviewResolutionH());
        assertEquals(1080, pano.getPreviewResolutionV());
        assertEquals(60f, pano.getHorizontalFOV(), 0);
        assertEquals(45f, pano.getVerticalFOV(), 0);
        assertEquals(90, pano.getIMUOrientation());
        assertTrue(pano.isGyroscopeAvailable());
        // The gyroscope is removed after the interface exists, and availability then turns false,
        // so availability is checked on each call.
        shadowOf(sensors).removeSensor(gyroscope);
        assertFalse(pano.isGyroscopeAvailable());
    }

    @Test
    public void aCaptureTakesAndSavesPhotosAtTheAskedSize() throws Exception {
        IPanoramaInterface pano = InterfaceEntry.getPanoramaInterface(scene, activity);
        pano.setNightMode(true);
        String dir = pano.startCapture("Equirectangular");
        assertEquals("night", camera.getParameters().getSceneMode());

        // The first argument is the picture index, which becomes the file name. The next two give
        // the size the saved photo must have.
        pano.takePicture(0, 400, 300, 160, 120);
        // The photo is saved at the asked 400x300 whatever size the camera shot.
        awaitPhoto(new File(dir, "0.jpg"), 400, 300);
        // The camera shoots the least size above 400 x 300 of the largest size's shape.
        assertEquals(640, camera.getParameters().getPictureSize().width);
        // The interface reports taking and located before the camera's shutter, and taken last,
        // with the file path.
        assertEquals(Arrays.asList("taking", "located", "shuttered", "taken " + dir + "/0.jpg"), scene.events);

        // No size of that shape is large enough: the first size listed.
        pano.takePicture(1, 1600, 1201, 160, 120);
        awaitPhoto(new File(dir, "1.jpg"), 1600, 1201);
        assertEquals(1280, camera.getParameters().getPictureSize().width);
    }

    @Test
    public void invalidPicturesAreDroppedWithAToast() throws Exception {
        // Two payloads that are not a valid photo: a few ASCII bytes, and a large array of zero
        // bytes.
        for (byte[] picture : new byte[][]{"55555".getBytes(), new byte[811216]}) {
            scene.events.clear();
            // A new interface per round gives each round its own capture directory.
            IPanoramaInterface pano = InterfaceEntry.getPanoramaInterface(scene, activity);
            String dir = pano.startCapture("Horizontal");
            PictureCamera.picture = picture;
            pano.takePicture(0, 400, 300, 160, 120);
            shadowOf(Looper.getMainLooper()).idle();
            // A rejected picture ends with a toast instead of the shutter and taken events, and
            // writes no file.
            assertEquals(Arrays.asList("taking", "located", "toast 正在改善画面质量，请持稳设备……"), scene.events);
            assertFalse(new File(dir, "0.jpg").exists());
            // The camera is left ready: the next picture of that index is taken and saved.
            PictureCamera.picture = null;
            pano.takePicture(0, 400, 300, 160, 120);
            awaitPhoto(new File(dir, "0.jpg"), 400, 300);
            assertEquals("taken " + dir + "/0.jpg", scene.events.get(scene.events.size() - 1));
        }
    }

    @Test
    public void anAutomaticShotCancelledWhileFocusFailsIsNotTaken() throws Exception {
        // With the TestScheduler as the computation scheduler, delays on that scheduler pass only
        // when advanceTimeBy is called, which makes the focus timing exact.
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        IPanoramaInterface pano = InterfaceEntry.getPanoramaInterface(scene, activity);
        pano.setAutomatic(true);
        String dir = pano.startCapture("Horizontal");
        pano.setExperimentalMode(true);
        // In the first round the shot is cancelled after focus fails, and it reports nothing. In
        // the second round it is left alone, and after the 3 s advance it proceeds with taking,
        // located and shuttered. The first round leaves the list empty, so the first three events
        // belong to the second round.
        for (boolean cancel : new boolean[]{true, false}) {
            pano.takePicture(0, 400, 300, 160, 120);
            shadowOf(Looper.getMainLooper()).idle();
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
            // Reports a failed focus attempt to the pending autofocus callback.
            shadowOf(camera).invokeAutoFocusCallback(false, camera);
            if (cancel) pano.cancelTaking();
            clock.advanceTimeBy(3, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(cancel ? Arrays.asList() : Arrays.asList("taking", "located", "shuttered"),
                    scene.events.subList(0, Math.min(3, scene.events.size())));
        }
        // Only the shot that was not cancelled writes 0.jpg.
        awaitPhoto(new File(dir, "0.jpg"), 400, 300);
    }

    @Test
    public void aFocusDueWhileAPictureIsTakenIsLeft() {
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        IPanoramaInterface pano = InterfaceEntry.getPanoramaInterface(scene, activity);
        pano.startCapture("Horizontal");
        pano.setExperimentalMode(true);
        // The main looper is idled so whatever setTargetHit posts has run before focus is reported
        // settled.
        pano.setTargetHit();
        shadowOf(Looper.getMainLooper()).idle();
        // Continuous focus settles; the camera still takes the picture when the focus is due.
        ReflectionHelpers.<Camera.AutoFocusMoveCallback>getField(camera, "mAutoFocusMoveCallback").onAutoFocusMoving(false, camera);
        // With the camera held, the picture never completes. The 4 s advance lets any due focus
        // fire, and only taking may be reported.
        PictureCamera.held = true;
        pano.takePicture(0, 400, 300, 160, 120);
        clock.advanceTimeBy(4, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("taking"), scene.events);
    }

    @Test
    public void aLaterStopOfContinuousFocusTakesNoPicture() {
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        IPanoramaInterface pano = InterfaceEntry.getPanoramaInterface(scene, activity);
        pano.setAutomatic(true);
        pano.startCapture("Horizontal");
        pano.setExperimentalMode(true);
        // Fetched once: the same registered move callback serves both rounds.
        Camera.AutoFocusMoveCallback moves = ReflectionHelpers.getField(camera, "mAutoFocusMoveCallback");
        // The camera focuses at once; then it never answers, and the shot follows the timeout.
        for (boolean answers : new boolean[]{true, false}) {
            // Cleared per round, so the count below covers one shot only.
            scene.events.clear();
            pano.takePicture(0, 400, 300, 160, 120);
            shadowOf(Looper.getMainLooper()).idle();
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
            if (answers) shadowOf(camera).invokeAutoFocusCallback(true, camera);
            // The 7 s advance outlasts the focus wait, so the shot is taken by the timeout in the
            // round where the camera does not answer.
            clock.advanceTimeBy(7, TimeUnit.SECONDS);
            moves.onAutoFocusMoving(false, camera);
            moves.onAutoFocusMoving(true, camera);
            // Exactly one taking per round: focus stopping and restarting after the shot does not
            // start another.
            assertEquals(1, scene.events.stream().filter("taking"::equals).count());
        }
    }

    @Test
    public void aCameraWithoutFlashOrScenesCaptures() {
        Camera.Parameters params = camera.getParameters();
        // Removing the supported-value lists leaves a camera that offers no flash modes and no
        // scene modes.
        params.remove("flash-mode-values");
        params.remove("scene-mode-values");
        IPanoramaInterface pano = InterfaceEntry.getPanoramaInterface(scene, activity);
        pano.setTorchMode(true);
        // Asking for the torch on such a camera leaves the flash mode reading off.
        assertEquals("off", params.getFlashMode());
        pano.setNightMode(true);
        // Passes as long as night mode and startCapture go through without throwing on this
        // camera.
        pano.startCapture("Horizontal");
    }

    @Test
    public void stitchesThePhotosIntoAPanoramaWithItsMeta() throws Exception {
        IPanoramaInterface pano = InterfaceEntry.getPanoramaInterface(scene, activity);
        // The calibrator must be listening before the gyroscope events below, or they would reach
        // no listener.
        awaitSensors(pano);
        String dir = pano.startCapture("Equirectangular");
        // Raised from lying flat to upright, the camera looks north; then turned left, west.
        turn(gyroscope, 1_000_000_000L, 0, 0, 0);
        // π rad/s about x over the 0.5 s since the previous event is a quarter turn.
        turn(gyroscope, 1_500_000_000L, (float) Math.PI, 0, 0);
        pano.takePicture(0, 400, 300, 160, 120);
        awaitPhoto(new File(dir, "0.jpg"), 400, 300);
        // π rad/s about y over another 0.5 s is a quarter turn about y.
        turn(gyroscope, 2_000_000_000L, 0, (float) Math.PI, 0);
        PictureCamera.colour = Color.BLUE;
        pano.takePicture(1, 400, 300, 160, 120);
        awaitPhoto(new File(dir, "1.jpg"), 400, 300);

        // The scene writes the photos' orientations and the session's meta.
        StringBuilder orientations = new StringBuilder();
        for (MatrixWrapper m : scene.taken) {
            for (float value : m.data) orientations.append(value).append(' ');
            orientations.append('\n');
        }
        Files.write(new File(dir, "gyroscopes.meta").toPath(), orientations.toString().getBytes());
        // The session meta is what the panorama's own .meta file is expected to contain.
        Files.write(new File(dir, "session.meta").toPath(), "{\"hfov\":360}".getBytes());
        pano.startStitch(false, false, new String[]{dir + "/0.jpg", dir + "/1.jpg"},
                new float[]{0, -90}, new float[]{-90, 0}, 2);

        // The stitch finishes in the background, and its last event names the panorama.
        // substring(9) strips the 9 characters of "finished ".
        await(() -> scene.events.get(scene.events.size() - 1).startsWith("finished "));
        String panorama = scene.events.get(scene.events.size() - 1).substring(9);
        // Progress: asked (1), handed to the stitcher (2), then the stitcher's own up to 100.
        List<String> progress = scene.events.subList(8, scene.events.size() - 1);
        assertEquals(Arrays.asList("progress 1", "progress 2", "progress 3"), progress.subList(0, 3));
        assertEquals("progress 100", progress.get(progress.size() - 1));
        Bitmap image = BitmapFactory.decodeFile(panorama);
        // A 2:1 equirectangular image.
        assertEquals(4096, image.getWidth());
        assertEquals(2048, image.getHeight());
        // The centre pixel is the first photo, looking north (red). The pixel a quarter of the
        // width to its left is the photo turned to the west (blue).
        assertColour(Color.RED, image.getPixel(2048, 1024));
        assertColour(Color.BLUE, image.getPixel(1024, 1024));
        // The meta file sits next to the panorama with the .jpg replaced by .meta. It may be
        // written after the finished event, hence the wait for it to be non-empty.
        File meta = new File(panorama.replace(".jpg", ".meta"));
        await(() -> meta.length() > 0);
        assertEquals("{\"hfov\":360}", new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
        List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The first notification posted carries the completion text.
        assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("全景拼接完成"));
    }

    @Test
    public void aFailedStitchSaysSoAndTheMetaIsThereAtCompletion() throws Exception {
        LightCycleStitcher stitcher = new LightCycleStitcher();
        // The stitcher is used directly here, without the panorama interface.
        stitcher.initialize(activity, 400, 300, 1, 60);
        List<String> done = new ArrayList<>();
        // Records whether the session failed and whether its meta file exists at the moment
        // completion runs.
        Callback<StitchSession> completion = s -> done.add(s.failed + " " + new File(s.metaPath).exists());
        // No orientation file; then orientations but no photo, so nothing renders.
        StitchSession noGyro = StitchSession.create("noGyro", ProjectionType.Equirectangular);
        StitchSession noPhoto = StitchSession.create("noPhoto", ProjectionType.Equirectangular);
        // One line of nine values is one orientation matrix. There is no photo for it to render.
        Files.write(new File(noPhoto.gyroMetaPath).toPath(), "1 0 0 0 0 -1 0 1 0\n".getBytes());
        Files.write(new File(noPhoto.sessionMetaPath).toPath(), "{}".getBytes());
        // stitch returns false for a failed session, and completion still runs with failed set.
        assertFalse(stitcher.stitch(noGyro, p -> { }, completion));
        assertFalse(stitcher.stitch(noPhoto, p -> { }, completion));
        // Both fail. The session without an orientation file has no meta at completion, and the
        // one without a photo has its meta there.
        assertEquals(Arrays.asList("true false", "true true"), done);
    }

    @Test
    public void cameraSettings() throws Exception {
        IPanoramaInterface pano = InterfaceEntry.getPanoramaInterface(scene, activity);
        Camera.Parameters params = camera.getParameters();

        pano.setTorchMode(true);
        assertEquals("torch", params.getFlashMode());
        pano.setTorchMode(false);
        assertEquals("off", params.getFlashMode());
        pano.setNightMode(true);
        assertEquals("night", params.getSceneMode());
        // Night mode also turns on the camera's rt-hdr parameter.
        assertEquals("on", params.get("rt-hdr"));
        pano.setNightMode(false);
        assertEquals("auto", params.getSceneMode());
        // Outside experimental mode the focus is fixed.
        pano.setExperimentalMode(false);
        assertEquals("fixed", params.getFocusMode());
        // Experimental focus clears the fixed focus: the camera focuses when asked.
        pano.setExperimentalMode(true);
        assertEquals("auto", params.getFocusMode());
        // clearFocus turns continuous-picture back into auto.
        params.setFocusMode("continuous-picture");
        pano.clearFocus();
        assertEquals("auto", params.getFocusMode());
        // Continuous focus, as the camera reports it, is kept.
        params.set("focus-mode", new String("continuous-picture"));
        pano.setExperimentalMode(true);
        assertEquals("continuous-picture", params.getFocusMode());

        // The results match (90 − display degrees + 360) % 360 for this back camera: 90 at
        // rotation 0, and 0 at ROTATION_90.
        pano.setCameraDisplayOrientation(activity, camera);
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        pano.setCameraDisplayOrientation(activity, camera);
        assertEquals(0, shadowOf(camera).getDisplayOrientation());

        // Automatic: the picture is taken once the camera has focused.
        // Night stays off at the next capture, as it stays on.
        pano.setAutomatic(true);
        String dir = pano.startCapture("Horizontal");
        // Night was last turned off, and startCapture leaves the scene mode at auto.
        assertEquals("auto", params.getSceneMode());
        pano.setExperimentalMode(true);
        pano.takePicture(0, 400, 300, 160, 120);
        // The focus request must reach the camera before it can be answered.
        await(() -> shadowOf(camera).hasRequestedAutoFocus());
        // Nothing at all, not even taking, is reported while focus is pending.
        assertTrue(scene.events.isEmpty());
        // A successful focus lets the shot go on and the photo get saved.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        awaitPhoto(new File(dir, "0.jpg"), 400, 300);
    }

    @Test
    public void calibrationAndOrientation() throws Exception {
        IPanoramaInterface pano = InterfaceEntry.getPanoramaInterface(scene, activity);
        awaitSensors(pano);
        // Calibration is under way as soon as the sensors are listened to.
        assertTrue(pano.isCalibrating());

        // Held upright and still: the gyroscope reads only its bias.
        long time = 1_000_000_000L;
        // 300 samples 10 ms apart cover 3 s, with gravity along the device's y and a constant
        // gyroscope rate.
        for (int i = 0; i < 300; i++, time += 10_000_000L) {
            turn(accelerometer, time, 0, 9.81f, 0);
            turn(gyroscope, time, 0.01f, -0.02f, 0.005f);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pano.isCalibrated());
        assertFalse(pano.isCalibrating());
        // The bias reported is the constant rates widened from float to double, e.g. 0.01f becomes
        // 0.009999999776482582.
        assertEquals(Arrays.asList("calibrated 0.009999999776482582 -0.019999999552965164 0.004999999888241291"),
                scene.events);
        // Levelled by gravity, the camera looks at the horizon: its axis (the orientation's last
        // row) points along the world's y.
        assertArrayEquals(new float[]{0, -1, 0}, lastRow(pano.getOrientation()), 0.02f);

        // A quarter turn to the left about the world's up: the camera looks west.
        for (int i = 0; i < 100; i++) {
            time += 10_000_000L;
            turn(accelerometer, time, 0, 9.81f, 0);
            turn(gyroscope, time, 0.01f, -0.02f + (float) Math.PI / 2, 0.005f);
        }
        assertArrayEquals(new float[]{1, 0, 0}, lastRow(pano.getOrientation()), 0.02f);
    }

    /** Waits until the interface's calibrator, started in the background, listens. */
    private void awaitSensors(IPanoramaInterface pano) throws InterruptedException {
        // The calibrator is a private field read by reflection. It registers in the background, so
        // its presence as a listener is polled.
        SensorEventListener calibrator = ReflectionHelpers.getField(pano, "calibrator");
        await(() -> shadowOf(sensors).hasListener(calibrator));
    }

    private static float[] lastRow(MatrixWrapper m) {
        // The nine values are taken row by row, so indices 6 to 8 are the last row.
        return Arrays.copyOfRange(m.data, 6, 9);
    }

    /**
     * Sends one event to every registered listener, with the timestamp in nanoseconds and the x, y
     * and z values.
     */
    private void turn(Sensor sensor, long time, float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(time).setValues(new float[]{x, y, z}).build());
    }

    private static void assertColour(int expected, int actual) {
        // Only red and blue are compared, each within 40, which tolerates JPEG and stitching
        // shifts. The failure message is the actual pixel in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    private static void awaitPhoto(File photo, int width, int height) throws InterruptedException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is decoded, so the check reads the dimensions without loading the
        // pixels.
        bounds.inJustDecodeBounds = true;
        await(() -> {
            BitmapFactory.decodeFile(photo.getPath(), bounds);
            // Polling goes on until the file decodes with exactly these dimensions.
            return bounds.outWidth == width && bounds.outHeight == height;
        });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep each, at least 10 s in all. Each round first runs
        // the main-looper tasks posted by background work.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
