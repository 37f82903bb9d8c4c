/*
 * Records a press-and-hold video and reports its path back through WepanoInterface. Views and the
 * recorder are set up only after camera, microphone and storage permissions are granted; refusal
 * closes the screen. Pressing the control starts recording and a 100 ms tick loop on the handler
 * that drives the progress bar. Lifting stops, cancels or discards the take, depending on an
 * upward slide and its length, and a kept take moves to a save-or-retake panel. onDestroy reports
 * null unless a path was saved.
 */
package com.gardavio.unitylib.activity;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.helper.AppInstallChecker;
import com.gardavio.unitylib.helper.Recorder;
import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.unitylib.unity.WepanoInterface;
import com.gardavio.unitylib.view.VideoProgressBar;
import com.gardavio.xlib.util.PermissionHelper;
import com.gardavio.xlib.util.Logger;

import java.util.List;

public class TakeVideoActivity extends BaseActivity implements View.OnClickListener {
    private SurfaceView surfaceView;
    private TextView tipText;  // 向上滑动停止录像字样，或松开停止录像
    /**
     * Read from the "time" extra, left at 0 if no extras are present, and passed to the progress
     * bar as its limit.
     */
    private int maxTime; // 录制最大时长
    private VideoProgressBar progressBar;
    private TextView controlButton;
    private View closeButton;    // 关闭录像界面
    private View shootLayout;     // 拍摄布局
    private View saveLayout;      // 保存
    private ImageView reloadButton;
    private ImageView saveButton;
    /**
     * Set by finger movement and read when the finger lifts.
     */
    private boolean cancelRequested; // 取消
    /**
     * Ten ticks make one second.
     */
    private int recordedTicks; // 已录制时长，每100毫秒加一
    private Recorder recorder;
    /**
     * Stops onDestroy from sending a null result after a path has already been reported.
     */
    private boolean savedVideo = false;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_video);

        if(getIntent()!=null && getIntent().getExtras()!=null){
            maxTime = getIntent().getExtras().getInt("time");
        }

        PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onSuccess() {//同意权限
                Logger.log("TakeVideoActivity给予了所有权限");
                // Views and their listeners exist only from here on, so no touch can start
                // recording before permission is granted.
                startRecorder();
            }

            @Override
            public void onRefuse(List<String> refuseList) {//拒绝权限
                PermissionHelper.showRefusedPermissions(context, refuseList);
                // Closing here triggers onDestroy, which reports a null video.
                finish();
            }
        }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    }

    // UI初始化
    private void initViews() {
        surfaceView = (SurfaceView)findViewById(R.id.tv_surface);
        tipText = (TextView)findViewById(R.id.tv_tip);
        progressBar = (VideoProgressBar) findViewById(R.id.tv_progress);
        controlButton = (TextView)findViewById(R.id.tv_control);
        closeButton = findViewById(R.id.tv_close);
        shootLayout = findViewById(R.id.tv_shoot_layout);
        saveLayout = findViewById(R.id.tv_save_layout);
        reloadButton = (ImageView)findViewById(R.id.tv_reload);
        saveButton = (ImageView)findViewById(R.id.tv_save);

        controlButton.setOnTouchListener(touchListener);
        closeButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        progressBar.setMaxTime(maxTime);
        progressBar.setOnProgressEndListener(new VideoProgressBar.OnProgressEndListener() {
            @Override
            public void onProgressEnd() {
                // When the bar reaches maxTime, recording is stopped without waiting for the
                // finger to lift.
                progressBar.setCancel(true);
                recorder.stopRecord();
            }
        });
        progressBar.setCancel(true);
    }

    // 录像录音初始化
    private void startRecorder() {
        initViews();
        recorder = new Recorder(this);
        recorder.setMode(1);

        recorder.setDirectory(FileUtils.getSubDirectory("video"));
        // Gives each take a name such as video_<timestamp>.mp4 in the video subdirectory.
        String recorderFile = "video_"+ AppInstallChecker.createTimeStamp() +".mp4";
        recorder.setFileName(recorderFile);
        recorder.setPreview(surfaceView);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what fires the PermissionHelper callback that starts the
        // recorder.
        PermissionHelper.onRequestPermissionsResult(this,requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_close) {
            finish();
        } else if (v.getId() == R.id.tv_reload) {
            saveLayout.setVisibility(View.GONE);
            shootLayout.setVisibility(View.VISIBLE);
            // Returns to the shoot panel for a new take; nothing is reported.
            recorder.reset();
        } else if (v.getId() == R.id.tv_save) {
            String videoPath = recorder.getFilePath();
            Logger.log("视频保存路径："+videoPath);
            saveLayout.setVisibility(View.GONE);
            shootLayout.setVisibility(View.VISIBLE);
            // The path is reported before finishing, and savedVideo keeps onDestroy from also
            // reporting null.
            WepanoInterface.onTakeVideo(videoPath);
            savedVideo = true;
            finish();
        }
    }

    // 开始录制计时
    private void startRecording() {
        Logger.log("开始录制");
        recordedTicks = 0;
        // Dropping any pending tick before posting the first keeps only one tick loop running.
        handler.removeMessages(0);
        handler.sendMessage(handler.obtainMessage(0));
    }

    // 触摸监听器，用于控制录像、是否取消的处理
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch (View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                // 开始录像
                case MotionEvent.ACTION_DOWN:
                    controlButton.setBackgroundResource(R.drawable.take_video_click_bg);
                    tipText.setVisibility(View.GONE);
                    // A new take starts uncancelled, whatever the last one's slide left.
                    cancelRequested = false;
                    recorder.startRecord();
                    startRecording();
                    // Returning true on DOWN keeps MOVE and UP events coming to this listener.
                    return true;
                case MotionEvent.ACTION_UP:
                    controlButton.setBackgroundResource(R.drawable.take_video_bg);
                    tipText.setVisibility(View.VISIBLE);
                    // A slide-up always discards the take. Otherwise zero ticks only resets the
                    // UI, under 10 ticks (under a second) is discarded as too short, and anything
                    // longer is kept. Example: a 0.5 s hold gives about 5 ticks and is discarded.
                    if (!cancelRequested) {
                        if (recordedTicks == 0) {
                            resetRecording(false);
                        } else if (recordedTicks < 10) {
                            recorder.cancelRecord();
                            Logger.toast(context, getString(R.string.time_more_low));
                            resetRecording(false);
                        } else {
                            recorder.stopRecord();
                            resetRecording(true);
                        }
                    } else {
                        recorder.cancelRecord();
                        Logger.toast(context, getString(R.string.cancel_save));
                        resetRecording(false);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // getY is measured from the button's top edge, so y=-15 gives yDelta 15, which
                    // is over 10 and requests a cancel. It is checked on every move, so sliding
                    // back down clears the request.
                    float yDelta = 0.0f - motionEvent.getY();
                    cancelRequested = yDelta > 10.0f;
                    updateTipText();
                    break;
            }
            return false;
        }
    };

    // 更新录像提示文字，提示是否上划取消录像
    private void updateTipText() {
        if (cancelRequested) {
            tipText.setText(R.string.songshou);
        } else {
            tipText.setText(R.string.shanghua);
        }
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage (Message msg) {
            switch (msg.what) {
                case 0:
                    // Each tick first shows the current count, so the first message shows 0; it
                    // then counts and schedules the next tick only while the recorder is running,
                    // which ends the loop once recording stops.
                    progressBar.setProgress(recordedTicks);
                    if (recorder.isRecording()) {
                        ++recordedTicks;
                        sendMessageDelayed(handler.obtainMessage(0), 100);
                    }
                    break;
            }
        }
    };

    /**
     * 执行与取消操作后，恢复UI
     * @param hasVideo 是否有视频
     */
    private void resetRecording(boolean hasVideo) {
        // Stops the tick loop and zeroes the count; the save panel appears only when a take was
        // kept.
        progressBar.setCancel(true);
        recordedTicks = 0;
        handler.removeMessages(0);
        tipText.setText(getString(R.string.video_tip_text));
        if(hasVideo) {
            shootLayout.setVisibility(View.GONE);
            saveLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Closing, going back or refusing permission without saving sends null, so the caller
        // always gets a result.
        if(!savedVideo){
            WepanoInterface.onTakeVideo(null);
        }
    }
}
