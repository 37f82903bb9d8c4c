/*
 * Stitches a session with the LightCycle native library on the calling thread. initialize sets up
 * the library, including its large output resolution, and sets PanoramaStitcher.lightCycleReady; a
 * missing native library turns into false. stitch resets capture for the session's projection type
 * and turns JPEGs whose shape disagrees with the portrait flag. It then adds and aligns one
 * nine-float matrix per line of the gyroscope file, finishes the capture to panoramaPath, renders
 * a new stitching session and copies the session meta file to metaPath. Each path that returns
 * reports completion once through completionCallback.
 */
package com.meldavex.wepano.stitch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.meldavex.wepano.core.util.Callback;
import com.meldavex.wepano.core.util.IntCallback;
import com.google.android.apps.lightcycle.panorama.LightCycleNative;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class LightCycleStitcher implements Stitcher {
    private static float maxZoom;
    /**
     * Static, so the latest initialize on any instance decides the view angle every stitch passes
     * to the capture reset.
     */
    private static float viewAngle;

    @Override
    public boolean initialize(Activity activity, int imageWidth, int imageHeight, float imageZoomFactor, float imageViewAngle) {
        Log.i("Unity/Internal", "内置拼接初始化开始……");
        maxZoom = imageZoomFactor;
        viewAngle = imageViewAngle;

        // If the native library cannot be linked, the error is caught and false is returned, and
        // lightCycleReady keeps its previous value.
        try {
            LightCycleNative.a(imageWidth, imageHeight, imageViewAngle, false);
            LightCycleNative.SetOutputResolutionLarge();
            LightCycleNative.SetAppVersion("wepano 0.11");
            PanoramaStitcher.lightCycleReady = true;
            Log.i("Unity/Internal", "内置拼接初始化完成……");
            return true;
        } catch (UnsatisfiedLinkError ignored) {
            Log.i("Unity/Internal", "内置拼接初始化失败……");
        }
        return false;
    }

    @Override
    public boolean stitch(StitchSession session, IntCallback progressCallback, Callback<StitchSession> completionCallback) {
        Log.i("Unity/Internal", "本地文件目录：" + session.sessionDir);
        // Any other captureType skips both resets and stitching goes on; a null captureType throws
        // NullPointerException from the switch.
        switch (session.captureType) {
            case Horizontal:
                // 初始化水平全景拍摄
                LightCycleNative.ResetForHorizontalCapture(session.sessionDir, viewAngle);
                break;

            case Equirectangular:
                LightCycleNative.ResetForPhotoSphereCapture(session.sessionDir, viewAngle);
                break;
        }

        // 重置拼接设置
        LightCycleNative.ResetTargets();
        Log.i("Unity/Internal", "正在调整照片……");

        // 旋转方向与拍摄方向不一致的照片
        rotateImages(session.sessionDir, session.portrait);

        Log.i("Unity/Internal", "正在读取方向……");

        progressCallback.accept(3);
        // Progress runs from 3 to about 20 while matrices are added: with 8 matrices each adds
        // 2.125, and the int casts report 5, 7, 9, 11, 13, 15, 17, 20.
        float progress = 3.0f;
        float range = 17.0f;

        // 读取陀螺仪角度，用于设定照片方向
        float[][] rotationMatrices = readOrientations(session.gyroMetaPath);
        // Without a readable orientation file the session fails.
        if (rotationMatrices == null) {
            session.failed = true;
            completionCallback.accept(session);
            return false;
        }

        // 将照片方向写入拼接程序库
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < rotationMatrices.length; i++) {
            LightCycleNative.AddImage(rotationMatrices[i]);
            LightCycleNative.AlignNextImage();
            progress += range / rotationMatrices.length;
            progressCallback.accept((int) progress);
        }

        Log.i("Unity/Internal", "调整方向完成 (" + (SystemClock.uptimeMillis() - time) + "ms)……");

        // 完成拍摄并保存拍摄的照片
        LightCycleNative.FinishCapture(false, session.panoramaPath, session.panoramaPath, 256);

        Log.i("Unity/Internal", "成功完成拍摄……");

        // 创建新的拼接过程，并且将过程传送给更新Loading
        int sessionId = LightCycleNative.CreateNewStitchingSession();

        Log.i("Unity/Internal", "正在开始拼接：" + session.sessionDir + " (" + sessionId + ")");
        LightCycleNative.a(sessionId, progressCallback);

        // 所有照片加载后，开始渲染
        boolean result = LightCycleNative.RenderNextSession(sessionId);

        // Measured from before the matrix loop, so the logged time covers adding, capture finish
        // and rendering.
        time = SystemClock.uptimeMillis() - time;
        Log.d("Unity/Internal", "正在完成拼接：" + session.panoramaPath + " within " + time + "ms (" + result + ")");
        // The meta file is copied to metaPath before completion is reported, and a false render
        // result sets session.failed.
        session.failed = !result;

        // 拷贝元数据文件
        copyFile(new File(session.sessionMetaPath), new File(session.metaPath));
        completionCallback.accept(session);
        return result;
    }

    /**
     * Overwrites in place each .jpg, in any letter case, whose shape disagrees with portrait:
     * landscape files when portrait is true, portrait ones when it is false. A missing directory
     * does nothing.
     */
    private void rotateImages(String directory, boolean portrait) {
        // 只旋转JPEG照片
        File[] files = new File(directory).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.toLowerCase().endsWith(".jpg");
            }
        });

        if (files == null)
            return;

        // 旋转JPEG照片
        for (int i = 0; i < files.length; i++) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode reads the size without loading pixels. A file that cannot be
            // decoded reports -1 for both sizes and counts as square, and square images match
            // either flag and are skipped.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(files[i].getAbsolutePath(), options);

            // 照片方向与拍摄方向一致时不旋转
            if ((options.outWidth >= options.outHeight && !portrait)
                    || (options.outWidth <= options.outHeight && portrait))
                continue;

            // 旋转
            Bitmap original = BitmapFactory.decodeFile(files[i].getAbsolutePath());
            Matrix matrix = new Matrix();
            // createBitmap with this matrix swaps width and height: a 4000x3000 file becomes
            // 3000x4000.
            matrix.postRotate(-90);
            Bitmap rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

            // 保存
            FileOutputStream output;
            try {
                // Rewrites the original file as JPEG at quality 85; an IO failure is only logged,
                // and both bitmaps are still recycled before the next file.
                output = new FileOutputStream(files[i]);
                rotated.compress(Bitmap.CompressFormat.JPEG, 85, output);
                output.flush();
                output.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            original.recycle();
            rotated.recycle();
            Log.d("Unity/Internal", "正在旋转：" + files[i].getAbsolutePath());
        }
    }

    /**
     * 读取陀螺仪角度
     *
     * @param orientationPath 角度文件的位置
     * @return 读取出来的陀螺仪数据
     */
    private float[][] readOrientations(String orientationPath) {
        // Only a missing or unreadable file yields null; a line with fewer than nine fields or a
        // non-number throws out of this method. The reader is closed either way.
        try (BufferedReader reader = new BufferedReader(new FileReader(orientationPath))) {
            float[] readings = new float[9];
            String line;
            List<float[]> matrices = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                // Splits on single spaces and reads only the first nine fields. Extra fields are
                // ignored, while an empty line or a doubled space among them yields an empty field
                // that fails to parse.
                String[] elements = line.split(" ");
                for (int i = 0; i < 9; i++) {
                    readings[i] = Float.parseFloat(elements[i]);
                }
                matrices.add(readings);
                // A fresh array per line keeps each stored matrix separate; reusing one would
                // leave every entry holding the last line.
                readings = new float[9];
            }
            // An empty file gives a zero-length array, not null, so stitch adds no images and
            // still finishes the capture.
            return matrices.toArray(new float[matrices.size()][]);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies the whole file with one transferTo call; any failure, a missing source included, is
     * only logged, so stitch still reports completion.
     */
    private void copyFile(File source, File target) {
        try (FileInputStream inStream = new FileInputStream(source);
             FileOutputStream outStream = new FileOutputStream(target)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
