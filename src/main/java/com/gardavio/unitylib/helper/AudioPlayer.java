package com.gardavio.unitylib.helper;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.gardavio.xlib.util.Logger;

import java.io.IOException;

/**
 * Plays one sound at a time, from a file path, a file or content Uri, or an http url.
 */
public class AudioPlayer {

    private static MediaPlayer player;

    /**
     * Stops what is playing and plays this from the start; the player is let go when it ends.
     */
    public static void play(String url, Context context) {
        stop();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        try {
            player.setDataSource(context, Uri.parse(url));
            player.prepareAsync();
        } catch (IOException e) {
            Logger.error("无法播放 " + url, e);
            stop();
        }
    }

    public static void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
