/*
 * Runs stitching jobs one at a time on a background worker. getInstance builds a single instance
 * and chooses its stitcher on the first call. enqueue adds a session and starts a worker when none
 * is alive, and the worker stitches sessions in arrival order until the queue is empty. Progress
 * and completion pass through internal handlers that update a notification and then forward to
 * progressListener and resultListener when they are set.
 */
package com.meldavex.wepano.stitch;

import android.app.Activity;
import android.os.Process;
import android.util.Log;

import com.meldavex.wepano.core.util.Callback;
import com.meldavex.wepano.core.util.IntCallback;
import com.meldavex.wepano.core.util.NotificationHelper;
import com.meldavex.wepano.interfaces.R;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 用于管理全景拼接的类
 */
public class PanoramaStitcher {
    private static PanoramaStitcher instance;
    /**
     * Read once, in init: when true, the NativeStitcher is never initialized and
     * LightCycleStitcher is used, so it must be set before the first getInstance.
     */
    public static boolean preferExternal;
    /**
     * Set by the stitchers' initialize: true after LightCycle succeeds, false after the native
     * stitcher succeeds.
     */
    public static boolean lightCycleReady;
    private Stitcher stitcher;
    private Activity activity;
    private NotificationHelper notification;
    private IntCallback progressHandler;
    private Callback<StitchSession> completionHandler;
    public IntCallback progressListener;
    /**
     * Both stitchers shown report completion from inside stitch, so resultListener runs on the
     * worker thread.
     */
    public Callback<StitchSession> resultListener;
    private Queue<StitchSession> pending = new LinkedList<>();
    private Thread worker;
    private int frameWidth;
    private int frameHeight;
    private float frameScale;
    /**
     * Counts since the queue last emptied: with two sessions enqueued, the notices read (1/2) then
     * (2/2), and the third, empty poll resets both to 0.
     */
    private int queuedCount, processedCount;

    /**
     * Arguments are used only by the call that creates the instance; later calls get it unchanged.
     */
    public static PanoramaStitcher getInstance(Activity activity, int width, int height, float scale, float viewAngle) {
        synchronized (PanoramaStitcher.class) {
            if (instance == null) {
                instance = new PanoramaStitcher();
                instance.init(activity, width, height, scale, viewAngle);
            }
        }
        return instance;
    }

    private PanoramaStitcher() {
    }

    private void init(Activity activity, int width, int height,  float scale, float viewAngle) {
        Log.d("e/Unity/Service", "正在初始化拼接服务");

        // 保存拼接参数
        this.activity = activity;
        this.frameWidth = width;
        this.frameHeight = height;
        this.frameScale = scale;
        // Short-circuit evaluation skips the native initialize entirely when preferExternal is
        // set.
        this.stitcher = new NativeStitcher();

        // 外置拼接器不可用时，改用内置拼接器
        if (preferExternal || !this.stitcher.initialize(activity, width, height, scale, viewAngle)) {
            this.stitcher = new LightCycleStitcher();
            this.stitcher.initialize(activity, width, height, scale, viewAngle);
        }

        // 初始化进度回调
        this.progressHandler = new IntCallback() {
            @Override
            public void accept(int progress) {
                updateProgress(progress);
                Log.i("e/Unity/Service", "拼接进度：" + progress);
                //callback
                if (progressListener != null)
                    progressListener.accept(progress);
            }
        };
        this.completionHandler = new Callback<StitchSession>() {
            @Override
            public void accept(StitchSession session) {
                showStitchingFinished();
                //callback
                if (resultListener != null)
                    resultListener.accept(session);
            }
        };
    }

    public void enqueue(StitchSession session) {
        // The queue is a plain LinkedList, so every access holds its lock.
        synchronized (pending) {
            pending.offer(session);
            queuedCount++;
        }

        startWorker();
    }

    private void startWorker() {
        synchronized (PanoramaStitcher.class) {
            // A finished thread, including one ended by an exception from stitch, is replaced; a
            // live one is left alone, so only one worker drains the queue.
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        processQueue();
                    }
                });
                worker.start();
            }
        }
    }

    private void processQueue() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
        while (true) {
            StitchSession next;
            // The poll and the reset hold the class lock, as startWorker's check does, so a
            // session enqueued after an empty poll finds no worker and starts one.
            synchronized (PanoramaStitcher.class) {
                synchronized (pending) {
                    next = pending.poll();
                    // Counted before the null check, so the shown number is the 1-based position
                    // of the session now being stitched.
                    processedCount++;
                    if (next == null) {
                        worker = null;
                        processedCount = 0;
                        queuedCount = 0;
                        break;
                    }
                }
            }

            showStitchingStarted();
            // Blocks this worker until the stitch returns, so the next session waits.
            stitcher.stitch(next, progressHandler, completionHandler);
        }
    }

    /**
     * Each session replaces the previous notification with a new one that has no target activity
     * while work runs.
     */
    public void showStitchingStarted() {
        if (notification != null)
            notification.cancel();
        notification = new NotificationHelper(activity);
        notification.show(activity.getString(R.string.wepano_handling),
                String.format(activity.getString(R.string.stitching_tips) + " (%d/%d)", processedCount, queuedCount));
        notification.setTargetActivity(null);
    }

    public void updateProgress(int progress) {
        if (notification != null)
            notification.updateProgress(progress, 100);
    }

    public void showStitchingFinished() {
        // Does nothing until a session has started; on finish, the notification gains the stored
        // activity as its target.
        if (notification != null) {
            notification.show(activity.getString(R.string.wepano_handling),
                    String.format(activity.getString(R.string.stitching_finished) + " (%d/%d)", processedCount, queuedCount));
            notification.setTargetActivity(activity);
        }
    }
}
