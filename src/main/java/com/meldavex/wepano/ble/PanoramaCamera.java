/*
 * Runs the back camera for panorama capture. It works through the camera held by NatCam, takes
 * orientation from a sensor calibrator, and hands finished sessions to a stitcher. A single static
 * instance comes from create, which picks the camera, its sizes, the stitcher and the sensors.
 * takePicture installs shutter and picture callbacks, then coordinates the flags focusing,
 * focused, focusTimedOut, pendingCapture and taking so that each shot fires after focus succeeds,
 * fails or times out. Each JPEG is decoded on a worker thread into a thumbnail texture and a
 * scaled file. startStitch waits for those saves to drain, and results go to PanoramaCallbacks
 * through the Handler built in create.
 */
package com.meldavex.wepano.ble;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.meldavex.wepano.stitch.PanoramaStitcher;
import com.meldavex.wepano.stitch.StitchSession;
import com.meldavex.wepano.core.StoragePaths;
import com.meldavex.wepano.core.util.Callback;
import com.meldavex.wepano.core.util.IntCallback;
import com.meldavex.wepano.core.projection.ProjectionType;
import com.meldavex.wepano.core.sensor.Calibrator;
import com.meldavex.wepano.core.sensor.Gyroscope;
import com.meldavex.wepano.core.sensor.listener.SensorListenerBase;
import com.meldavex.wepano.interfaces.IPanoramaInterface;
import com.meldavex.wepano.interfaces.MatrixWrapper;
import com.meldavex.wepano.interfaces.PanoramaCallbacks;
import com.yusufolokoba.natcam.NatCam;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Action3;
import rx.functions.Func1;

/**
 * Implements IPanoramaInterface over a single shared instance; most of its state is plain fields
 * read from the camera callbacks, Rx timers, worker threads and the handler thread.
 */
public class PanoramaCamera implements IPanoramaInterface {

    //<editor-fold desc="Singleton">
    private static String logTag = "Unity/Panorama";
    /**
     * Holds the one live object; create replaces it and dispose clears it.
     */
    private static PanoramaCamera instance;

    /**
     * Disposing the previous instance first stops its calibrator and tracker before the new one
     * starts its own. The scan keeps the first back-facing camera; if there is none, cameraId
     * stays 0 and cameraInfo holds whatever the last queried camera reported. NatCam must already
     * hold a camera, because getCameraParameters reads from it.
     */
    public static PanoramaCamera create(PanoramaCallbacks callbacks, Activity activity) {
        if (instance != null) instance.dispose();
        instance = new PanoramaCamera();
        instance.callbacks = callbacks;
        instance.activity = activity;

        //  获取相机信息
        instance.cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, instance.cameraInfo);
            if (instance.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                instance.cameraId = i;
                break;
            }
        }

        //  获取相机参数
        Camera.Parameters cameraParameters = instance.getCameraParameters();
        // Both sizes are the largest by area. They must be set before initialize, which passes the
        // picture resolution and the derived field of view to the stitcher.
        instance.pictureSize = instance.findLargestSize(cameraParameters.getSupportedPictureSizes());
        instance.previewSize = instance.findLargestSize(cameraParameters.getSupportedPreviewSizes());

        //  初始化对象：Gyroscope & Calibrator
        instance.initialize();
        // The Handler binds to the looper of the thread calling create; every callback to the
        // caller and every focus schedule goes through it.
        instance.handler = new Handler();

        return instance;
    }

    /**
     * Linear scan by pixel area. A strict greater-than keeps the first of equal areas, so
     * 4000x3000 (12,000,000) wins over 3840x2160 (8,294,400). An empty list makes sizes.get(0)
     * throw.
     */
    private Camera.Size findLargestSize (List<Camera.Size> sizes) {

        int index = 0, max = 0;
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            int res = size.height * size.width;
            if (res > max) {
                index = i;
                max = res;
            }
        }

        return sizes.get(index);
    }

    /**
     * Returns the smallest size with at least res pixels and the same aspect ratio as pictureSize;
     * if none qualifies, index stays 0 and the first entry is returned.
     */
    private Camera.Size findClosestSize (List<Camera.Size> sizes, int res) {

        // Ratios are compared as width/height times 100, rounded; 4000x3000 gives round(133.33) =
        // 133, and 1920x1080 gives 178.
        int ratio = Math.round(pictureSize.width / (float)pictureSize.height * 100);
        int index = 0, min = Integer.MAX_VALUE;
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            int sRes = size.height * size.width;
            int sRatio = Math.round(size.width / (float)size.height * 100);
            // Skips sizes that are too small, not strictly closer than the best so far, or of a
            // different ratio. Example with res 1,920,000: 2048x1536 differs by 1,225,728, then
            // 1600x1200 differs by 0 and replaces it.
            if (sRes < res || sRes - res >= min || sRatio != ratio) continue;
            min = sRes - res;
            index = i;
        }

        return sizes.get(index);
    }
    //</editor-fold>

    //<editor-fold desc="Camera Configuration">
    private boolean paused;
    /**
     * Also supplies the looper for getFocusScheduler.
     */
    private Handler handler;
    private Activity activity;
    private PanoramaCallbacks callbacks;

    private int cameraId;
    private Camera.CameraInfo cameraInfo;
    private Camera.Size pictureSize, previewSize;
    /**
     * Cached parameter object; it is refreshed only when getCameraParameters(true) is called or
     * the cache is empty.
     */
    private Camera.Parameters cameraParameters;
    /**
     * Public mode flags; nightModeOn and experimentalMode are re-applied by applyDefaultParameters
     * at each startCapture.
     */
    public boolean torchOn = false;
    public boolean nightModeOn = false;
    public boolean experimentalMode = false;
    public boolean fixedFocus = false;

    @Override
    public Camera getCamera () { return NatCam.getCamera().getCamera(); }

    @Override
    public Camera.Parameters getCameraParameters () { return getCameraParameters(false); }

    @Override
    public Camera.Parameters getCameraParameters (boolean current) {
        // The same cached object is returned each time, so edits to it take effect only after
        // setCameraParameters. Passing false can return values read before later changes.
        if (cameraParameters == null || current) cameraParameters = getCamera().getParameters();
        return cameraParameters;
    }

    @Override
    public void setCameraParameters (Camera.Parameters params) {
        // Camera.setParameters can throw RuntimeException for rejected values; only some callers
        // here catch it.
        getCamera().setParameters(params);
    }

    /**
     * Order matters: setNightMode and setExperimentalMode each fetch fresh parameters and apply
     * their own choices, and the fetch below happens after them so those scene and focus settings
     * carry into the final set. The shutter sound is switched on the camera object itself, not
     * through the parameters.
     */
    protected void applyDefaultParameters () {
        //  设置夜景模式
        setNightMode(nightModeOn);
        //  设置实验模式
        setExperimentalMode(experimentalMode);
        //  获取默认参数
        Camera.Parameters params = getCameraParameters(true);
        //  关闭快门声音
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && cameraInfo.canDisableShutterSound)  getCamera().enableShutterSound(false);
        //  设置防闪烁
        params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);

        //  设置图片质量
        params.setJpegQuality(85);
        //  设置图片方向
        params.setRotation(0);

        try {
            setCameraParameters(params);
        } catch (RuntimeException ex) {
            // 无法设置参数时不处理，使用相机默认设置
        }
    }

    @Override
    public void setCameraDisplayOrientation(Activity activity, Camera camera) {
        int rotation = 0;
        // Turns the display's rotation constant into degrees; unknown values leave 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: rotation = 0; break;
            case Surface.ROTATION_90: rotation = 90; break;
            case Surface.ROTATION_180: rotation = 180; break;
            case Surface.ROTATION_270: rotation = 270; break;
        }

        // Front cameras are mirrored, so the sum is negated. Back camera with orientation 90 at
        // display rotation 90: (90 - 90 + 360) % 360 = 0. Front camera with orientation 270 at
        // rotation 0: (360 - 270) % 360 = 90.
        int directionOffset = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ?
                (360 - (rotation + cameraInfo.orientation) % 360) % 360 :
                (cameraInfo.orientation - rotation + 360) % 360;

        camera.setDisplayOrientation(directionOffset);
    }

    @Override
    public boolean canDisableShutterSound() {
        // CameraInfo.canDisableShutterSound exists only from API 17 (JELLY_BEAN_MR1), so older
        // systems report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return this.cameraInfo.canDisableShutterSound;
        } else {
            return false;
        }
    }

    /**
     * Reports the largest picture size chosen in create, not the size takePicture last set.
     */
    @Override
    public int getCameraResolutionH() { return pictureSize.width; }

    @Override
    public int getCameraResolutionV() { return pictureSize.height; }

    @Override
    public int getPreviewResolutionH() { return previewSize.width; }

    @Override
    public int getPreviewResolutionV() { return previewSize.height; }

    @Override
    public float getHorizontalFOV() { return getCameraParameters().getHorizontalViewAngle(); }

    /**
     * Scales the horizontal angle linearly by the picture's height/width; a 60 degree horizontal
     * view at 4000x3000 gives 60 * 3000 / 4000 = 45.
     */
    @Override
    public float getVerticalFOV() { return getHorizontalFOV() * getCameraResolutionV() / getCameraResolutionH(); }

    /**
     * This is the camera sensor's mounting angle from CameraInfo.
     */
    @Override
    public int getIMUOrientation() { return this.cameraInfo.orientation; }

    @Override
    public void setTorchMode(boolean state) {
        // Fresh parameters are read so that unrelated settings applied elsewhere are not
        // overwritten.
        Camera.Parameters params = getCameraParameters(true);
        List<String> flashModes = params.getSupportedFlashModes();
        // Torch is set only when asked for and listed as supported; every other case turns the
        // flash off. torchOn is written only on the torch branch.
        if (state && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            torchOn = true;
        } else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        // A rejected setting is printed and ignored, leaving the camera's previous flash mode.
        try {
            getCamera().setParameters(params);
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void setNightMode(boolean state) {
        Camera.Parameters params = getCameraParameters(true);

        //  设置场景模式
        List<String> values = params.getSupportedSceneModes();
        // A null list is treated as empty so the contains checks below cannot throw.
        if (values == null) values = Collections.emptyList();
        for (int i=0; i<values.size(); i++) Log.i(logTag, values.get(i));

        // Scene modes are tried in a fixed order: night only when requested, then "hwauto", steady
        // photo, then auto. If none is supported the scene mode is left unchanged.
        if (state && values.contains(Camera.Parameters.SCENE_MODE_NIGHT)) {
            params.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
            //  打开实时 HDR
            if (params.get("rt-hdr") != null) params.set("rt-hdr", "on");
        } else if (values.contains("hwauto")) {
            params.setSceneMode("hwauto");
        } else if (values.contains(Camera.Parameters.SCENE_MODE_STEADYPHOTO)) {
            params.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
        } else if (values.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
            params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        }
        // Derived from the mode actually stored, so a night request on a camera without night mode
        // leaves nightModeOn false.
        nightModeOn = Camera.Parameters.SCENE_MODE_NIGHT.equals(params.getSceneMode());

        //  降噪
        if (values.contains("hwauto")) params.set("hw-image-denoise", "on");
        applyFirstMatchingValue(params, "denoise-values", "denoise", new String [] {"denoise-on"});
        // Candidates are tried in order, so "2" is preferred over "high-quality" when both are
        // found.
        applyFirstMatchingValue(params, "noise-reduction-mode-values", "noise-reduction-mode",
                new String [] {"2", "high-quality"});

        try {
            getCamera().setParameters(params);
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the list key as one string and sets the target key to the first candidate it contains.
     * The test is a substring match on the whole string, not a per-item comparison. A missing list
     * key does nothing; no match only logs.
     */
    private void applyFirstMatchingValue(Camera.Parameters params, String paramValues, String paramName, String[] valuesToSet) {
        String values = params.get(paramValues);
        if (values != null) {
            for (int i=0; i<valuesToSet.length; i++) {
                if (values.contains(valuesToSet[i])) {
                    params.set(paramName, valuesToSet[i]);
                    return;
                }
            }
            Log.i(logTag, paramValues + ": " + valuesToSet);
        }
    }

    @Override
    public void setExperimentalMode(boolean enabled) {
            // Fresh parameters are taken so the focus choice below is written on top of the
            // camera's current state.
            Camera.Parameters params = getCameraParameters(true);

            // Disabling tries fixed-style focus modes in order: EDOF, then fixed, then infinity.
            if (!enabled) {
                fixedFocus = true;
                List<String> values = params.getSupportedFocusModes();
                if (values.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
                    //  景深延伸对焦
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
                    Log.i(logTag, "设置为对焦模式 1……");
                } else if (values.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    //  固定焦点
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                    Log.i(logTag, "设置为对焦模式 2……");
                } else if (values.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                    //  对焦模式为无穷远
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                    Log.i(logTag, "设置为对焦模式 3……");
                } else {
                    // With none of the three supported, the method falls through to the continuous
                    // path as though enabled had been requested.
                    enabled = true;
                    for (int i=0; i<values.size(); i++) Log.i(logTag, values.get(i) + "……");
                }

                // Applied without a catch, and any autofocus in progress is cancelled so the
                // chosen mode holds.
                getCamera().setParameters(params);
                getCamera().cancelAutoFocus();
            }

        experimentalMode = enabled;
        // Clearing fixedFocus comes before restartFocus, which returns early while fixedFocus is
        // true.
        if (experimentalMode) {
            fixedFocus = false;
            restartFocus(true);
        }
    }

    /**
     * Static, so the value outlives create. When true, takePicture uses its own autofocus path,
     * the picture callback skips restarting focus, and performFocus leaves the focus mode alone.
     */
    public static boolean autoMode = false;
    @Override
    public void setAutomatic (boolean automatic) { autoMode = automatic; }

    @Override
    public void onPause() {
        // The paused flag makes repeated calls harmless.
        if (!this.paused) {
            if (this.calibrator != null) this.calibrator.stop();
            if (this.tracker != null) this.tracker.stop();
            this.paused = true;
        }
    }

    @Override
    public void onResume() {
        // Not guarded by paused, so calling it twice starts the sensors twice.
        if (this.calibrator != null) this.calibrator.start(activity);
        if (this.tracker != null) this.tracker.start();

        // focusing is cleared before restartFocus, because requestFocus refuses to start while it
        // is true.
        focusing = false;
        restartFocus(false);

        this.paused = false;
    }

    /**
     * Stops the sensors and the calibrator as onPause does, and clears the static reference.
     */
    @Override
    public void dispose() { onPause(); instance = null; }
    //</editor-fold>

    //<editor-fold desc="Image Capture">
    //  待保存的照片数
    int savedCount = 0;
    //  照片总数
    int captureCount = 0;
    //  取消拍照
    boolean cancelled = false;
    //  上次保存的拍摄照片
    private int lastShot = 0;

    /**
     * Holds up to 200 texture names between discardContents calls; textureCount is the next free
     * slot.
     */
    private int [] textureIds = new int[200];
    private int textureCount = 0;

    /**
     * A picture is rejected either by one exact length or because its first four bytes all equal
     * 53. A rejected picture is not counted, so the same shotIndex can be taken again.
     */
    private boolean isInvalidPicture (byte [] bytes) {
        return bytes.length == 811216
                || (bytes.length > 4 && bytes[0] == 53 && bytes[1] == 53 && bytes[2] == 53 && bytes[3] == 53);
    }

    /**
     * 调用相机拍摄照片
     */
    @Override
    public void takePicture(final int shotIndex, final int width, final int height, final int thumbWidth, final int thumbHeight) {
        //  设置相机参数
        Camera.Parameters params = getCameraParameters();
        // Uses the cached parameters and asks for the smallest supported size at or above
        // width*height with the sensor's ratio. For example, a request of 1600x1200 on a 4:3
        // sensor picks 1600x1200 if listed, else the next larger 4:3 size.
        Camera.Size size = findClosestSize(params.getSupportedPictureSizes(), width * height);
        params.setPictureSize(size.width, size.height);

        //  设置参数
        setCameraParameters(params);
        // Clearing cancelled lets focus callbacks and timers act again. lastShot is then reset to
        // -1 when the new index is not above it, so a restart from a lower index (lastShot 5,
        // shotIndex 3) is accepted.
        cancelled = false;

        //  setting up lastShot
        if (lastShot >= shotIndex) lastShot = -1;

        // Stores the rotation matrix at shutter time for the picture callback and reports the
        // separate orientation matrix to the caller.
        shutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                orientation = new MatrixWrapper(calibrator.getRotationMatrix(), true);
                callbacks.onPictureLocated(getOrientation());
            }
        };

        // Runs when the JPEG arrives. It drops rejected or outdated shots, restarts preview and
        // focus, counts the shot, and hands the bytes to a worker thread.
        pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {
                //   测试图片是否可用
                if (isInvalidPicture(data)) {
                    callbacks.showToast("正在改善画面质量，请持稳设备……");
                    taking = false;
                    // Preview is restarted even on rejection so the next attempt can be taken.
                    camera.startPreview();
                    return;
                }

                // Wraps the matrix the shutter callback stored for this shot into a local final
                // for the runnables below.
                final MatrixWrapper orientation = new MatrixWrapper(PanoramaCamera.this.orientation.data, true);
                taking = false;

                // Only shots newer than lastShot are reported as shuttered.
                if (lastShot < shotIndex) callbacks.onPictureShuttered();
                //  拍照时自动重新启动预览
                camera.startPreview();
                //  再次自动对焦
                if (!autoMode) restartFocus(true);

                //  检查照片是否已被放弃
                if (lastShot >= shotIndex) {
                    // Shots whose index is not above lastShot are dropped after the preview
                    // restart; a second delivery for shot 4 after lastShot became 4 ends here.
                    Log.i(logTag, "被放弃的照片：" + data.length + " (" + shotIndex + ")");
                    return;
                } else {
                    Log.i(logTag, "完成照片拍摄：" + data.length + " 字节");
                    //  递增计数器
                    synchronized (PanoramaCamera.this) { ++savedCount; } ++captureCount;
                    lastShot = shotIndex;
                }

                // The worker decodes the bytes and builds a rotated thumbnail for the texture. It
                // then writes the full file at the requested width and height, and marks the save
                // done.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //  写入输出文件
                        final File file = new File(PanoramaCamera.this.outputDir.sessionDir, shotIndex + ".jpg");
                        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (b != null) {
                            Log.i(logTag, "解析成功 " + b.getWidth() + " * " + b.getHeight());
                            //  调整照片方向
                            Matrix m = new Matrix();
                            // The 90 degree turn applies only to the thumbnail texture, not to the
                            // saved JPEG.
                            m.postRotate(90);

                            Bitmap bs = Bitmap.createScaledBitmap(b, thumbWidth, thumbHeight, true);
                            // Rotating this copy by 90 degrees gives a bitmap thumbHeight wide and
                            // thumbWidth tall. For example, 400 x 300 becomes 300 x 400.
                            final Bitmap br = Bitmap.createBitmap(bs, 0, 0, thumbWidth, thumbHeight, m, true);
                            // Only the rotated copy is needed after this.
                            bs.recycle();

                            // The slot is fixed before posting because textureCount is incremented
                            // right after, before the posted runnable runs.
                            final int index = textureCount;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the handler's thread; the rotated bitmap is recycled
                                    // as soon as TextureLoader has bound it.
                                    textureIds[index] = TextureLoader.bindBitmapTexture(br);
                                    br.recycle();

                                    Log.i(logTag, "同步回调：照片将保存在 " + file.getAbsolutePath() + " (" + textureIds[index] + ")");
                                    callbacks.onPictureTaken(textureIds[index], file.getAbsolutePath(), orientation);
                                }
                            });
                            textureCount++;

                            //  如果当前 Bitmap 不是输入 Bitmap 则回收输入 Bitmap
                            Bitmap scaled = Bitmap.createScaledBitmap(b, width, height, true);
                            if (scaled != b) b.recycle();
                            b = scaled;

                            //  写入文件系统
                            Log.i(logTag, "保存版本创建完成 " + b.getWidth() + " * " + b.getHeight());
                            // The file is written after the texture is posted, so the caller can
                            // receive onPictureTaken before the JPEG exists on disk.
                            TextureLoader.saveJpeg(file, b);
                            b.recycle();
                            // Releases this shot's hold on startStitch, which waits while
                            // savedCount is above zero.
                            synchronized (PanoramaCamera.this) { savedCount--; }
                        }
                    }
                }).start();
            }
        };

        //  非自动对焦拍摄
        if (!autoMode) {
            // If requestFocus returns false because focusing is already under way, pendingCapture
            // still makes that running focus callback take the picture.
            if (!focused && !fixedFocus) {
                pendingCapture = true;
                Log.i(logTag, "正在计划拍摄……");
                requestFocus();
            } else {
                Log.i(logTag, "正在开始拍摄……（已对焦好）" + shotIndex);
                // Marks focus as used so the next shot focuses again, unless a timeout has kept
                // it.
                resetFocusedState();
                takePictureNow();
            }
        }

        //  自动对焦拍摄
        else if (!taking) {
            //  焦点不好或没有修复？
            if (!focused && !fixedFocus) {
                Log.i(logTag, "正在自动拍摄……" + shotIndex);
                // Replaces the shared autoFocusCallback: success shoots at once, and failure
                // shoots after 3 seconds unless cancelled in the meantime.
                autoFocusCallback = new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        ++focusAttempts;
                        if (cancelled) return;

                        //  是否对焦成功
                        if (success) {
                            Log.i(logTag, "正在开始拍摄……（" + success + "）");
                            takePictureNow();
                        } else {
                            Log.i(logTag, "正在等待对焦……");
                            // 3 秒后拍摄
                            Observable.timer(3000, TimeUnit.MILLISECONDS).subscribe(
                                    new Action1<Long>() {
                                        @Override
                                        public void call(Long aLong) {
                                            if (!cancelled) takePictureNow();
                                        }
                                    }
                            );
                        }
                    }
                };
                // The counter starts at zero for this shot; it is only incremented by the
                // automatic-mode callback.
                focusAttempts = 0;
                pendingCapture = true;
                performFocus();
            } else {
                Log.i(logTag, "正在自动拍摄……（已对焦好）" + shotIndex);
                resetFocusedState();
                takePictureNow();
            }
        }
    }

    private void takePictureNow () {
        // taking allows only one takePicture call at a time. It is cleared when a picture
        // arrives, usable or not.
        if (!taking) {
            callbacks.onPictureTaking();
            taking = true;
            // Clearing focusTimedOut here lets resetFocusedState clear focused again for later
            // shots.
            pendingCapture = false;
            focusTimedOut = false;
            getCamera().takePicture(this.shutterCallback, null, null, this.pictureCallback);
        }
    }

    @Override
    public void cancelTaking () {
        // Does not stop a picture already requested; it only makes focus callbacks and timers skip
        // shooting.
        resetFocusedState();
        cancelled = true;
        pendingCapture = false;
    }

    @Override
    public void discardContents() {

        //  删除所有纹理
        GLES20.glDeleteTextures(textureCount, textureIds, 0);
        // Slots are reused from 0 after deletion.
        textureCount = 0;
    }

    @Override
    public void setTargetHit() {
        // Starts focusing ahead of the next capture; the result of requestFocus is ignored.
        requestFocus();
    }

    /**
     * True while a shot is waiting for focus; focus callbacks read it to decide whether to shoot.
     */
    boolean pendingCapture;
    /**
     * 触发对焦
     */
    private boolean requestFocus() {
        //  正在对焦数据？
        if (focusing || focused || fixedFocus) return false;

        //  尝试对焦
        autoFocusCallback = new Camera.AutoFocusCallback() {
            // Outcomes: if a shot is under way or was cancelled, focus is abandoned; success
            // shoots when a capture is pending, else marks focused; failure waits one second, then
            // shoots when pending or resets.
            @Override
            public void onAutoFocus(boolean success, Camera camera) {

                //  是否已经取消拍摄
                if (taking || cancelled) {
                    focusing = false;
                    resetFocusedState();
                    return;
                }

                //  是否对焦成功
                if (success) {
                    focusing = false;
                    if (pendingCapture) {
                        Log.i(logTag, "正在开始拍摄……（" + success + "）");
                        takePictureNow();
                    } else {
                        focused = true;
                    }
                } else {
                    //  1 秒后再处理
                    Observable.timer(1000, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            focusing = false;

                            if (pendingCapture) {
                                Log.i(logTag, "正在开始拍摄……（延迟）");
                                takePictureNow();
                            } else {
                                resetFocusedState();
                            }
                        }
                    });
                }

            }
        };

        // focusing is set before performFocus so that calls made meanwhile return false instead of
        // starting a second focus.
        focusing = true;
        resetFocusedState();
        focusAttempts = 0;
        performFocus();
        return true;
    }

    boolean taking;
    boolean focused, focusing;
    /**
     * Set when the focus attempt returns 2; it stops resetFocusedState from clearing focused until
     * takePictureNow clears it.
     */
    boolean focusTimedOut;
    Camera.PictureCallback pictureCallback;
    Camera.ShutterCallback shutterCallback;
    Camera.AutoFocusCallback autoFocusCallback;
    /**
     * Counted only by the automatic-mode callback and reset before each focus.
     */
    int focusAttempts;

    /**
     * 重启对焦
     */
    private void restartFocus (boolean startRequested) {

        // The flags are reset even when the method returns early below.
        resetFocusedState();
        focusing = false;

        Camera camera = getCamera();
        // With fixed focus there is nothing to restart, and the move callback is not installed.
        if (camera == null || fixedFocus) return;

        //  自动对焦选项
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Available from API 16. A continuous-focus stop sets focused; after a timeout, it
            // replays success on the current autoFocusCallback so a waiting capture can still
            // fire.
            camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                @Override
                public void onAutoFocusMoving(boolean start, Camera camera) {
                    Log.i(logTag, "自动连续对焦 " + start);
                    focused = !start;
                    //  对焦超时后补发对焦回调
                    if (focused && focusTimedOut) autoFocusCallback.onAutoFocus(true, camera);
                }
            });
        }

        // Outside continuous-picture mode the focus is cleared; in that mode a restart only
        // cancels the current autofocus and any scheduled focus.
        if (!Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(camera.getParameters().getFocusMode()))
            clearFocus();
        //  重启
        else if (startRequested) {
            camera.cancelAutoFocus();
            unsubscribeFocus();
            focused = false;
        }
    }

    @Override
    public void clearFocus() {

        // Fixed-focus mode must not be replaced with NatCam's mode 2.
        if(fixedFocus) return;

        getCamera().cancelAutoFocus();
        unsubscribeFocus();
        NatCam.getCamera().setFocusMode(2);
        focused = false;
    }

    /**
     * Cancels the scheduled focus chain so a stale result cannot reach autoFocusCallback.
     */
    private void unsubscribeFocus () {
        if (focusSubscription != null) {
            focusSubscription.unsubscribe();
            focusSubscription = null;
        }
    }

    /**
     * Returns early if a shot is under way or focus is fixed. When already focused it calls
     * autoFocusCallback synchronously with success. Otherwise, after 100 ms, it runs one autofocus
     * and maps the result to 1 (success), 0 (failure) or 2 (error or a 3 second timeout).
     */
    private void performFocus() {
        //  焦点被修复？
        if (taking || fixedFocus) return;

        //  非自动模式下切换对焦模式
        if (!autoMode && getCameraParameters().getFocusMode() != Camera.Parameters.FOCUS_MODE_AUTO)
            NatCam.getCamera().setFocusMode(2);

        //  已经对焦？
        if (focused) {
            autoFocusCallback.onAutoFocus(true, getCamera());
        } else {
            Log.i(logTag, "正在开始对焦……");
            unsubscribeFocus();
            focusSubscription = Observable.timer(100, TimeUnit.MILLISECONDS)
                    .subscribeOn(getFocusScheduler())
                    .switchMap(new Func1<Long, Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(Long aLong) {

                            //  已经对焦
                            if (focused) return Observable.from(new Integer [] {1});
                            //  正在拍摄
                            if (taking) return Observable.empty();

                            //  开始对焦
                            // 切换 NatCam 对焦模式
                            NatCam.getCamera().setFocusMode(8);

                            // 夜景模式下先取消自动对焦
                            if (nightModeOn) getCamera().cancelAutoFocus();

                            //  设置对焦计划
                            return Observable.create(new Observable.OnSubscribe<Integer>() {
                                @Override
                                public void call(final Subscriber<? super Integer> subscriber) {
                                    try {
                                        getCamera().autoFocus(
                                        new Camera.AutoFocusCallback() {
                                            @Override
                                            public void onAutoFocus(boolean success, Camera camera) {
                                                subscriber.onNext(success ? 1 : 0);
                                                subscriber.onCompleted();
                                            }
                                        });
                                    } catch (Exception e) {
                                        focusing = false;
                                        e.printStackTrace();
                                        subscriber.onNext(2);
                                        subscriber.onCompleted();
                                    }
                                }
                            });
                        }
                    })
                    .timeout(3000, TimeUnit.MILLISECONDS,
                            Observable.from(new Integer [] {2}))
                    .subscribe(new Action1<Integer> () {
                        @Override
                        public void call(Integer focusResult) {
                            Log.i(logTag, "返回对焦结果……（" + focusResult + "）");
                            if (focusResult == 2) { //  timed out or failed
                                // A timeout forwards failure only when a shot is waiting;
                                // otherwise the move callback can still report success later.
                                focusTimedOut = true;
                                if (pendingCapture) autoFocusCallback.onAutoFocus(false, getCamera());
                            } else {
                                autoFocusCallback.onAutoFocus(focusResult > 0, getCamera());
                            }
                        }
                    });
        }
    }

    private Subscription focusSubscription;
    /**
     * Builds the scheduler from the handler's looper.
     */
    private Scheduler getFocusScheduler () { return AndroidSchedulers.from(handler.getLooper()); }

    /**
     * Once a focus timeout has been seen, focused is kept as it is until the next picture is
     * taken. A late continuous-focus stop can then still count.
     */
    private void resetFocusedState () {
        if (!focusTimedOut) this.focused = false;
    }
    //</editor-fold>

    //<editor-fold desc="Stitching">
    private PanoramaStitcher stitcher;
    /**
     * Created by startCapture, cleared by discardCapture; startStitch and the save threads read
     * it.
     */
    private StitchSession outputDir;

    @Override
    public String startCapture(String projectionType) {
        // Defaults and focus are re-applied at the start of every session.
        applyDefaultParameters();
        restartFocus(true);

        //  设置投影类型
        ProjectionType proj;
        // Only the exact string "Equirectangular" selects that projection; anything else gives
        // Horizontal, and a null string throws from the switch.
        switch (projectionType) {
            case "Equirectangular":
                proj = ProjectionType.Equirectangular;
                break;
            default:
                proj = ProjectionType.Horizontal;
                break;
        }

        // 初始化输出目录
        this.outputDir = StitchSession.create(StoragePaths.getRootPath(), proj);

        Log.i(logTag, "目录构建完成：" + this.outputDir.sessionDir);
        // Counters start at zero for the new session.
        this.captureCount = this.savedCount = 0;

        return this.outputDir.sessionDir;
    }

    @Override
    public void discardCapture() {
        // Clears the session and cancels pending shots before unlocking exposure and white
        // balance; the final set is not wrapped in a catch.
        this.captureCount = this.savedCount = 0;
        this.outputDir = null;
        this.cancelTaking();
        restartFocus(false);
        Camera.Parameters params = getCameraParameters(true);
        params.setAutoExposureLock(false);
        params.setAutoWhiteBalanceLock(false);
        setCameraParameters(params);
    }

    /**
     * 启动拼合序列
     */
    @Override
    public void startStitch(boolean round, boolean portrait, String [] sourceImagePaths,
                            float [] angleH, float [] angleV, int picCount) {

        //  设置输出目录中的信息
        this.outputDir.imagePaths = sourceImagePaths;
        this.outputDir.yawAngles = angleH;
        this.outputDir.pitchAngles = angleV;
        this.outputDir.isRound = round;
        this.outputDir.portrait = portrait;

        // Progress 1 marks that the request was received, and 2 marks the handoff to the stitcher.
        this.callbacks.onStitchProgress(1);

        //  将目录推到拼合
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits while saves are pending, 100 ms per step, and breaks once timeout reaches
                // 20. That is at most 21 sleeps, about 2.1 seconds, before enqueueing anyway.
                int timeout = 0;

                //  将序列排入队列之前，请等待所有照片处理
                while (savedCount > 0) {
                    try {
                        Thread.sleep(100);
                        if (timeout >= 20) break;
                        ++timeout;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                //  发布拼合序列
                Log.i(logTag, "正在准备拼接");
                callbacks.onStitchProgress(2);
                // outputDir is read when the thread runs, so the session enqueued is whatever is
                // current at that moment.
                stitcher.enqueue(outputDir);
            }
        }).start();
    }
    //</editor-fold>

    //<editor-fold desc="Motion Tracking">
    private SensorManager sensorManager;
    private Gyroscope gyroscope;
    private Calibrator calibrator;
    /**
     * Started in onResume and stopped in onPause when set.
     */
    private SensorListenerBase tracker;

    @Override
    public boolean isGyroscopeAvailable () {
        return gyroscope.isAvailable();
    }

    @Override
    public boolean isCalibrated () { return calibrator.calibrated; }

    @Override
    public boolean isCalibrating () { return calibrator.calibrating; }

    @Override
    public void setCalibration (double x, double y, double z) {
        calibrator.setCalibration(x, y, z);
    }

    @Override
    public MatrixWrapper getOrientation () {
        // Uses the orientation matrix, unlike the shutter callback, which stores the rotation
        // matrix.
        return new MatrixWrapper(calibrator.getOrientationMatrix());
    }

    /**
     * Throttles calibration reports; it starts at 0, so the first report passes.
     */
    private long lastCalibrationTime;
    /**
     * Written by the shutter callback and read by the picture callback for the same shot.
     */
    MatrixWrapper orientation;
    private void initialize() {
        //  初始化拼接
        stitcher = PanoramaStitcher.getInstance(activity, getCameraResolutionH(), getCameraResolutionV(), getHorizontalFOV(), getVerticalFOV());
        // Both stitcher listeners re-post to the handler, so the caller receives results on that
        // thread.
        stitcher.resultListener = new Callback<StitchSession>() {
            @Override
            public void accept(final StitchSession session) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onStitchFinished(session.panoramaPath);
                    }
                });
            }
        };
        stitcher.progressListener = new IntCallback() {
            @Override
            public void accept(final int progress) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onStitchProgress(progress);
                    }
                });
            }
        };

        //  初始化陀螺仪传感器
        sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
        gyroscope = new Gyroscope(sensorManager);

        //  初始化校准器
        calibrator = new Calibrator();
        calibrator.calibrationListener = new Action3<Double, Double, Double> () {
            @Override
            public void call(final Double x, final Double y, final Double z) {
                // At most one report per 10 seconds: after a report at time t, one at t+4000 is
                // dropped and one at t+10001 passes.
                if (System.currentTimeMillis() - lastCalibrationTime <= 10000) return;
                lastCalibrationTime = System.currentTimeMillis();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onCalibrated(x, y, z);
                    }
                });
            }
        };
        // 启用校准器
        Observable.timer(100, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                try {
                    calibrator.start(activity);
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        });

        // Marks the instance as running so the next onPause stops its sensors.
        paused = false;
    }
    //</editor-fold>

}
