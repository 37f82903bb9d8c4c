/*
 * Records microphone audio with Recorder into an .aac file in the audio subdirectory and reports
 * the file path to WepanoInterface. The open button requests RECORD_AUDIO and starts recording
 * once granted; a background thread then ticks once a second and posts the elapsed seconds to
 * mHandler, which updates timeText and shows toasts on the main thread. Recording ends through the
 * close button, the maxTime limit or onDestroy, with the recording and isAlive flags keeping
 * recorder and timer in step. Play and stop hand the last recorded path to WepanoInterface.
 */
package com.gardavio.unitylib.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
 * 调用手机mic采集音频
 */
public class AudioActivity extends BaseActivity {

    private String audioPath;
    private TextView timeText;
    /**
     * Elapsed whole seconds, written by the timer thread and reset to 0 at each start.
     */
    int seconds = 0;
    /**
     * Volatile so the timer thread sees the false written by stopRecording or onDestroy.
     */
    volatile boolean isAlive = true;
    private boolean recording;
    /**
     * Limit in milliseconds from the maxTime extra; 0 means no limit.
     */
    private int maxRecordTime = 0;
    private Recorder recorder;

    /**
     * Message codes: 1 started, 2 stopped, 3 elapsed seconds under the "time" key, 4 start failed,
     * 5 time limit reached.
     */
    private Handler mHandler = new Handler() {//接收消息并显示
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Logger.toast(AudioActivity.this, getString(R.string.begin_audio));
                    break;
                case 2:
                    Logger.toast(AudioActivity.this, getString(R.string.end_audio));
                    break;
                case 3:
                    Bundle data = msg.getData();
                    int time = data.getInt("time");
                    timeText.setText(time + getString(R.string.min));
                    break;
                case 4:
                    Logger.toast(AudioActivity.this, getString(R.string.happen_error));
                    break;
                case 5:
                    Logger.toast(AudioActivity.this, getString(R.string.time_end));
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);

        Intent intent = getIntent();
        if (intent != null) {
            maxRecordTime = intent.getIntExtra("maxTime", 0);
        }

        findViewById(R.id.audio_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRecordPermission();
            }
        });
        findViewById(R.id.audio_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });
        findViewById(R.id.audio_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // audioPath stays null until the first stopRecording.
                WepanoInterface.playAudio(context, audioPath);
            }
        });
        findViewById(R.id.audio_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WepanoInterface.stopAudio();
            }
        });
        timeText = (TextView) findViewById(R.id.audio_time);
        recorder = new Recorder(this);
        recorder.setDirectory(FileUtils.getSubDirectory("audio"));
        // The file name is set once here in onCreate, not per recording.
        recorder.setFileName("audio_" + AppInstallChecker.createTimeStamp() + ".aac");
    }

    private void requestRecordPermission() {
        PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onSuccess() {
                startRecording();
            }

            @Override
            public void onRefuse(List<String> permissions) {
                Logger.toast(AudioActivity.this, getString(R.string.give_audio_per));
            }
        }, Manifest.permission.RECORD_AUDIO);
    }

    private void startRecording() {
        // A second tap while recording starts no second recorder or timer.
        if (recording) return;
        recording = true;
        // The boolean from startRecord becomes 1 or 0, so a failure always logs code 0.
        int result = recorder.startRecord() ? 1 : 0;//开始录音
        if (result == 1) {
            Message msg = new Message();
            msg.what = 1;
            mHandler.sendMessage(msg);
        } else {
            Logger.error(getString(R.string.error_code) + result);
            Message msg = new Message();
            msg.what = 4;
            mHandler.sendMessage(msg);
            recording = false;
            return;
        }
        //启动线程
        new Thread() {
            @Override
            public void run() {
                seconds = 0;
                isAlive = true;
                while (isAlive) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    seconds++;

                    // Stops once elapsed milliseconds reach the limit: with maxTime 5000 it stops
                    // on the fifth tick. stopRecording clears isAlive, so the loop ends after this
                    // pass.
                    if (seconds * 1000 >= maxRecordTime && maxRecordTime != 0) {
                        stopRecording();
                        Message msg = new Message();
                        msg.what = 5;
                        mHandler.sendMessage(msg);
                    }

                    // A time update is still posted on the final pass after a stop.
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putInt("time", seconds);
                    msg.what = 3;
                    msg.setData(data);
                    mHandler.sendMessage(msg);//启动handler去处理上面的msg
                }
            }
        }.start();
    }

    /**
     * Runs from the close button and from the timer thread at the limit; it reports the file path
     * only if the file exists, else null.
     */
    private void stopRecording() {
        recorder.stopRecord();
        Message msg = new Message();
        msg.what = 2;
        mHandler.sendMessage(msg);
        isAlive = false;//设置线程为死状态
        recording = false;
        audioPath = recorder.getFilePath();
        Logger.debug("录音已停止.录音文件:" + audioPath);
        if (new File(audioPath).exists()) {
            WepanoInterface.onRecordAudio(audioPath);
        } else {
            WepanoInterface.onRecordAudio(null);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards results to PermissionHelper so the callback in requestRecordPermission can run.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving while recording stops the recorder and its timer and reports null; a stopped
        // recording has reported its file.
        if (recording) {
            isAlive = false;
            recorder.stopRecord();
            WepanoInterface.onRecordAudio(null);
        }
    }
}
