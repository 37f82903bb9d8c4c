/*
 * Records audio in a bottom-anchored dialog while its button is held. The first press asks for
 * microphone permission, and a granted permission starts a Recorder, a button animation and a
 * one-second timer thread. Releasing with a mostly vertical upward swipe discards the take. Any
 * other release stops it, reports the file path or null to WepanoInterface, and closes the dialog
 * half a second later. The timer and delay threads never touch views; they send numbered messages
 * to a Handler on the thread that built the dialog. The fields recording, timer and stopped
 * coordinate that thread with stop and reset, and stopped makes the result report only once.
 */
package com.gardavio.unitylib.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.helper.AppInstallChecker;
import com.gardavio.unitylib.helper.Recorder;
import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.unitylib.unity.WepanoInterface;
import com.gardavio.xlib.util.Logger;
import com.gardavio.xlib.util.PermissionHelper;

import java.io.File;
import java.util.List;

/**
 * 语音录制dialog
 */
public class AudioRecordDialog extends Dialog {
    private final Context context;
    /**
     * Written only by the timer thread, which sets it back to 0 each time a timer starts.
     */
    int elapsedSeconds = 0;
    /**
     * Cleared by stopRecording and resetRecording; the timer loop reads it after each one-second
     * sleep and exits when it is false.
     */
    boolean recording = true;
    private volatile Thread timer; // 当前计时线程，旧的计时线程见到新的即退出
    private boolean stopped = false; // 已停止并返回结果，对话框只返回一次
    private int maxSeconds = 0; // 最大录制时长，0为不限制
    private ImageView audioButton;
    private TextView timeText,tipText;
    private Recorder recorder;
    /**
     * Set by stopRecording from the recorder; it stays null when no recorder was ever created.
     */
    private String audioPath;

    /**
     * Message codes: 1 starts the button's frame animation, 3 shows the "time" extra as a clock, 4
     * and 5 show toasts, 6 restores the idle button and "00:00", and 7 dismisses. Code 2 is
     * accepted and ignored. The no-argument Handler binds to the looper of the constructing
     * thread.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    audioButton.setImageResource(R.drawable.audio_click_bg);
                    // The audio_click_bg resource must be an AnimationDrawable or this cast
                    // throws.
                    AnimationDrawable frameAnimation = (AnimationDrawable) audioButton.getDrawable();
                    frameAnimation.start();
                    break;
                case 2:
                    break;
                case 3:
                    int seconds = msg.getData().getInt("time");
                    timeText.setText(AppInstallChecker.formatDuration(seconds));
                    break;
                case 4:
                    Logger.toast(context,context.getString(R.string.happen_error));
                    break;
                case 5:
                    Logger.toast(context,context.getString(R.string.time_end));
                    break;
                case 6:
                    audioButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.audio_stop));
                    timeText.setText("00:00");
                    break;
                case 7:
                    dismiss();
                    break;
            }
        }

    };

    public AudioRecordDialog(Context context,int maxSeconds) {
        super(context, R.style.common_dialog_style);
        this.context = context;
        this.maxSeconds = maxSeconds;
        // The layout is set before bindViews, because findViewById needs it.
        setContentView(R.layout.dialog_audio);
        setupWindow(this);
        getWindow().setWindowAnimations(R.style.audio_style);
        bindViews();
    }


    private void setupWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        Display display = window.getWindowManager().getDefaultDisplay();
        // The dialog spans the full display width at a fixed dimension height, pinned to the
        // bottom.
        params.width = display.getWidth();
        params.height = (int) context.getResources().getDimension(R.dimen.h486);
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    private void bindViews(){
        audioButton = findViewById(R.id.audio_dialog_btn);
        timeText = findViewById(R.id.audio_dialog_time);
        tipText = findViewById(R.id.audio_dialog_tip);

        // permissionRequested is set on a down that asks for permission and cleared on an up that
        // finishes the gesture. If a down arrives while it is still set, no up was handled since
        // the request, so that down stops and saves at once. autoSaved then makes every later up a
        // no-op.
        audioButton.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private boolean permissionRequested = false;
            private boolean autoSaved = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tipText.setText(context.getString(R.string.audio_tip_click_text));
                        downX = event.getX();
                        downY = event.getY();
                        if (permissionRequested) {
                            Logger.trace("华为权限处理，自动保存");
                            autoSaved = true;
                            stopRecording();
                        } else {
                            requestAudioPermission();
                            permissionRequested = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        tipText.setText(context.getString(R.string.audio_tip_text));
                        float upX = event.getX();
                        float upY = event.getY();
                        if (!autoSaved) {
                            // Example: down at (100,300) and up at (120,150) gives dx 20 < 50 and
                            // dy 150 > 100, so the take is discarded. An up at (200,150) has dx
                            // 100, so it stops and saves instead.
                            if (Math.abs(upX - downX) < 50f
                                    && downY - upY > 100f) {
                                resetRecording();
                            } else {
                                stopRecording();
                            }
                            permissionRequested = false;
                        } else {
                            Logger.trace("兼容华为，已处理。");
                        }
                        break;
                }
                return false;
            }


        });
    }

    /**
     * Requires the dialog's context to be an Activity because of the cast. Recording starts only
     * from the grant callback, so a refused permission leaves recorder null.
     */
    private void requestAudioPermission(){
        PermissionHelper.requestPermissions((Activity) context, new PermissionHelper.PermissionCallback() {

            @Override
            public void onSuccess() {
                AudioRecordDialog.this.startRecording();
            }

            @Override
            public void onRefuse(List<String> list) {
                Logger.toast(context, context.getString(R.string.give_audio_per));
            }
        }, Manifest.permission.RECORD_AUDIO);
    }

    private void startTimer(){
        timer = new Thread() {
            public void run() {
                // Ticks once a second after the sleep. A stop, or a newer timer started within
                // that second, ends this one at its next wake, without a tick.
                elapsedSeconds = 0;
                recording = true;
                while (recording) {
                    try {
                        // An interrupt is only logged; the loop still reaches its exit checks.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!recording || timer != this) {
                        break;
                    }
                    elapsedSeconds++;
                    // With maxSeconds 60, ticks 1 to 59 update the clock and tick 60 stops the
                    // recording on the dialog's thread, which shows its toast.
                    if ((elapsedSeconds < maxSeconds) || maxSeconds == 0) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putInt("time", elapsedSeconds);
                        msg.what = 3;
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        // The stop runs on the handler's thread, so the recorder stop, result
                        // report and dismiss happen there and not on this timer thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopRecording();
                            }
                        });
                        Message msg = new Message();
                        msg.what = 5;
                        handler.sendMessage(msg);
                        break;
                    }
                }
            }
        };
        timer.start();
    }

    private void sendFinishAndDismiss(){
        // A path is reported only if the file exists on disk; otherwise the callback gets null.
        if (audioPath!=null && new File(audioPath).exists()){
            WepanoInterface.onRecordAudio(audioPath);
        }else {
            WepanoInterface.onRecordAudio(null);
        }
        Logger.toast(context, context.getString(R.string.audio_finish));
        // Waits 500 ms off the dialog's thread, then sends code 7 so the dismiss runs on the
        // handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    Message msg = new Message();
                    msg.what = 7;
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void startRecording(){
        // Each start makes a fresh Recorder writing audio_<timestamp>.aac into the "audio"
        // subdirectory.
        recorder = new Recorder(getOwnerActivity());
        recorder.setMode(0);
        recorder.setDirectory(FileUtils.getSubDirectory("audio"));
        recorder.setFileName("audio_"+ AppInstallChecker.createTimeStamp()+".aac");
        recorder.startRecord();
        Message msg = new Message();
        msg.what = 1;
        handler.sendMessage(msg);
        // The timer starts after the recorder, so the clock's first tick comes one second after
        // recording begins.
        startTimer();
    }

    /**
     * Discards the take and shows the idle button. It does not set stopped or dismiss, so the
     * dialog stays open and a later stop can still report a result. Clearing recording makes the
     * timer exit at its next wake.
     */
    private void resetRecording(){
        // no recorder exists if the permission was not granted yet
        if (recorder != null) {
            recorder.cancelRecord();
        }
        Message msg = new Message();
        msg.what = 6;
        handler.sendMessage(msg);
        recording = false;
    }

    private void stopRecording(){
        // Every later call returns here, so the result is reported and the dismiss scheduled at
        // most once.
        if (stopped) {
            return;
        }
        stopped = true;
        if (recorder != null) {
            recorder.stopRecord();
        }
        Message msg = new Message();
        msg.what = 2;
        handler.sendMessage(msg);
        recording = false;

        // no recorder exists if the permission was not granted yet
        audioPath = recorder != null ? recorder.getFilePath() : null;
        Logger.log("录音已停止.录音文件:"+audioPath);

        // The first stop reports a result to WepanoInterface and closes the dialog, even when
        // nothing was recorded.
        sendFinishAndDismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closed without a stop (e.g. back key while recording): the take is dropped.
        if (!stopped) {
            resetRecording();
        }
    }

}
