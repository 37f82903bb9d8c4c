package com.gardavio.unitylib.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gardavio.xlib.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records with MediaRecorder into the file named in the directory: mode 0 the microphone as AAC
 * (.aac), mode 1 the back camera and its sound as H.264 MPEG-4 (.mp4), filming what the preview
 * view shows once its surface is up.
 */
public class Recorder {

    private final Context context;
    private int mode;
    private File directory;
    private String fileName;
    private SurfaceHolder previewHolder;
    private Camera camera;
    private MediaRecorder mediaRecorder;
    private FileOutputStream output;
    private boolean recording;

    public Recorder(Context context) {
        this.context = context;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return new File(directory, fileName).getPath();
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Opens the back camera on the view while its surface lives.
     */
    public void setPreview(SurfaceView view) {
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                previewHolder = holder;
                try {
                    camera = Camera.open();
                    camera.setDisplayOrientation(rotation());
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                } catch (IOException e) {
                    Logger.error("无法预览", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stopRecord();
                camera.release();
                camera = null;
            }
        });
    }

    /**
     * Starts writing the file afresh; false when the recorder could not start.
     */
    public boolean startRecord() {
        mediaRecorder = new MediaRecorder();
        if (mode == 1) {
            camera.unlock();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            Camera.Size size = camera.getParameters().getPreviewSize();
            mediaRecorder.setVideoSize(size.width, size.height);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOrientationHint(rotation());
            mediaRecorder.setPreviewDisplay(previewHolder.getSurface());
        } else {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        try {
            output = new FileOutputStream(getFilePath());
            mediaRecorder.setOutputFile(output.getFD());
            mediaRecorder.prepare();
            mediaRecorder.start();
            recording = true;
        } catch (IOException | RuntimeException e) {
            Logger.error("无法录制 " + getFilePath(), e);
            release();
        }
        return recording;
    }

    /**
     * Ends the take and keeps the file. A take too short to hold any data leaves no file.
     */
    public void stopRecord() {
        if (!recording) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Logger.error("录制没有数据", e);
            new File(getFilePath()).delete();
        }
        release();
    }

    /**
     * Ends the take and deletes its file.
     */
    public void cancelRecord() {
        stopRecord();
        new File(getFilePath()).delete();
    }

    /**
     * Drops the last take and brings the preview back for the next one.
     */
    public void reset() {
        cancelRecord();
        if (camera != null) {
            camera.startPreview();
        }
    }

    private void release() {
        recording = false;
        mediaRecorder.release();
        mediaRecorder = null;
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            Logger.error("录制文件未关闭", e);
        }
        if (camera != null) {
            camera.lock();
        }
    }

    /**
     * The back camera lies on its side: an upright screen turns its picture a quarter.
     */
    private int rotation() {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? 90 : 0;
    }
}
