/*
 * Stitches a session through the external StitchExecutor module, blocking the calling thread until
 * the native run ends. initialize builds the executor with a set memory budget and clears
 * PanoramaStitcher.lightCycleReady, turning a missing native library into false; stitch needs a
 * successful initialize because it uses the executor. stitch submits the settings and each image
 * and asks for the output. It then waits, writes a JSON meta file from the values the executor
 * reports, and resets the executor before reporting completion.
 */
package com.meldavex.wepano.stitch;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import com.meldavex.wepano.core.util.Callback;
import com.meldavex.wepano.core.util.IntCallback;
import com.milelin.stitch.shoot.StitchExecutor;
import com.milelin.stitch.shoot.StitchListener;
import com.milelin.stitch.shoot.SticherNative;
import com.milelin.storage.WepanoDirs;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeStitcher implements Stitcher {
    private StitchExecutor executor;

    private static float maxZoom;
    private static float viewAngle;


    @Override
    public boolean initialize(Activity activity, int imageWidth, int imageHeight, float imageZoomFactor, float imageViewAngle) {
        Log.i("Unity/External", "外置拼接初始化开始……");
        maxZoom = imageZoomFactor;
        viewAngle = imageViewAngle;
        boolean success = false;

        try {
            WepanoDirs storage = new WepanoDirs(); // 文件存放管理系统
            SticherNative.Settings settings = SticherNative.Settings.defaults(); // 默认拼接参数
            // Only memoryBudget is changed from defaults().
            settings.memoryBudget = 800 * 1024;
            executor = StitchExecutor.initialize(settings, storage, activity);
            // Cleared only once the executor is built, so a link failure above leaves the flag as
            // it was.
            PanoramaStitcher.lightCycleReady = false;
            Log.i("Unity/External", "外置拼接初始化成功……");
            success = true;
        } catch (UnsatisfiedLinkError ignored) {
            Log.i("Unity/External", "外置拼接初始化失败……");
        }

        return success;
    }

    @Override
    public boolean stitch(StitchSession session, IntCallback progressCallback, Callback<StitchSession> completionCallback) {
        // 添加拼接监听程序
        executor.setListener(new StitchListener() {
        });
        // 利用外置拼接模块进行拼接
        executor.submitExposureGain(1);
        // Taken from the static field, so the last initialize on any instance sets it.
        executor.setSingleImageHvof(viewAngle);
        Log.i("Unity/External", "提交单张照片视角 " + viewAngle);
        // Given imagePaths are used as they are. Otherwise every .jpg in sessionDir, in any letter
        // case, is taken in listFiles order, which is not guaranteed to be sorted, and the list is
        // stored back into the session.
        if (session.imagePaths == null || session.imagePaths.length == 0) {
            File[] files = new File(session.sessionDir).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase().endsWith(".jpg");
                }
            });
            // A missing session directory gives no files: the session fails.
            if (files == null) {
                session.failed = true;
                completionCallback.accept(session);
                return false;
            }
            Log.i("Unity/External", "正在识别文件 " + session.sessionDir + " (" + files.length + ")");
            session.imagePaths = new String[files.length];
            for (int i = 0; i < files.length; i++)
                session.imagePaths[i] = files[i].getAbsolutePath();
        }
        for (int i = 0; i < session.imagePaths.length; i++) {
            // Without yawAngles, each image gets the same fixed angles. With them, pitchAngles
            // must also be set and both must be at least as long as imagePaths, or the loop
            // throws.
            if (session.yawAngles == null)
                executor.submitMat(session.imagePaths[i], 0.54f, 0f, 4194304);
            else
                executor.submitMat(session.imagePaths[i], session.yawAngles[i], session.pitchAngles[i], 4194304);
        }
        // The same 0 or 1 is written to the meta file as isround.
        int projection = session.isRound ? 1 : 0;
        int blending = 1;
        // For /out/pano.jpg the pattern is /out/pano_%s.jpg.
        String outputPattern = session.panoramaPath.replace(".jpg", "_%s.jpg");
        String outputPath = session.panoramaPath;
        File metaFile = new File(session.metaPath);

        // Started before submitOutput, so the logged time covers the whole native run.
        long time = SystemClock.uptimeMillis();
        Future<Integer> execution = executor.submitOutput(outputPattern, projection, blending, outputPath);
        Log.i("Unity/External", "正在开始拼接 " + session.imagePaths.length);
        try {
            // Blocks the worker thread until the native run ends; on failure the executor is
            // reset, the session is flagged failed and completion is reported once.
            execution.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            executor.submitReset();
            session.failed = true;
            completionCallback.accept(session);
            return false;
        }

        double hfov = executor.getPanoAngle();
        // A round panorama is recorded as 360 degrees, whatever the executor measured.
        if (session.isRound)
            hfov = 360;

        // Must hold at least four entries, stored in order as fcontent, rcontent, bcontent and
        // lcontent.
        int[] sideSizes = executor.getSideSizes();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", 1);
            jsonObject.put("isround", projection);
            jsonObject.put("vfov", executor.getPanoVfov(projection));
            jsonObject.put("hfov", hfov);
            jsonObject.put("center", executor.getSideCode());
            jsonObject.put("centerx", executor.getSidePixels());
            jsonObject.put("cubecontentw", executor.getTotalPixels());
            jsonObject.put("fcontent", sideSizes[0]);
            jsonObject.put("rcontent", sideSizes[1]);
            jsonObject.put("bcontent", sideSizes[2]);
            jsonObject.put("lcontent", sideSizes[3]);
            // Written to metaPath beside the output panorama; a JSON error only logs and
            // completion is still reported.
            FileHelper.writeText(metaFile, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        time = SystemClock.uptimeMillis() - time;
        Log.d("Unity/External", "正在完成拼接：" + session.panoramaPath + " within " + time + "ms");
        // Reset on success too, before the callback, so the next queued session starts from a
        // cleared executor.
        executor.submitReset();
        completionCallback.accept(session);
        return true;
    }

}
