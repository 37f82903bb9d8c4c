/*
 * Plays a video with media controls and closes the screen when playback ends or fails twice. The
 * source is a fixed tutorial video unless the intent carries a non-empty url extra. playVideo
 * serves both the first attempt and the single retry made by the error listener, which uses the
 * retried flag to tell the two apart.
 */
package com.gardavio.unitylib.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.view.LoadingIndicator;
import com.gardavio.xlib.util.Logger;
import com.gardavio.xlib.util.StringUtil;

public class VideoActivity extends BaseActivity {

    private VideoView videoView;
    private LoadingIndicator progressView;
    /**
     * False until the first playback error; after that, the next error finishes the screen instead
     * of retrying.
     */
    private boolean retried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        videoView = (VideoView) findViewById(R.id.video_view);
        progressView = new LoadingIndicator(this);

        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);

        Uri videoUri = Uri.parse("http://static.panoapp.example/tutorial/tutorial.mp4");
        if (getIntent() != null
                && !StringUtil.isEmpty(getIntent().getStringExtra("url"))) {
            String url = getIntent().getStringExtra("url");
            videoUri = Uri.parse(url);
        }
        playVideo(videoUri);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The loading indicator is hidden only once the media has been prepared.
                progressView.hide();
            }
        });

        final Uri finalVideoUri = videoUri;
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.toast(VideoActivity.this, getString(R.string.play_video_err_text));
                // One retry: a second error closes the screen.
                if (retried) {
                    finish();
                } else {
                    retried = true;
                    playVideo(finalVideoUri);
                }
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog.
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VideoActivity.this.finish();
            }
        });
    }

    private void playVideo(Uri uri) {
        try {
            videoView.setVideoURI(uri);
            videoView.start();
        }catch(Exception e){
            Logger.error("VideoActivity:" + e);
            Logger.toast(this, getString(R.string.play_video_err_text));
            finish();
        }
    }
}
