/*
 * Hosts a UnityPlayer view as the whole screen and passes the activity's lifecycle, memory,
 * configuration, focus and input events on to it. The player is created in onCreate and every
 * other callback uses it, so those callbacks rely on onCreate having run first.
 */
package com.meldavex.presenter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer player;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // A 32-bit surface format with no alpha channel.
        getWindow().setFormat(PixelFormat.RGBX_8888);

        player = new UnityPlayer(this);
        setContentView(player);
        player.requestFocus();
    }

    @Override protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls return this newest one, not the one
        // that started the activity.
        setIntent(intent);
    }

    @Override protected void onDestroy() {
        // The player is quit before the activity's own teardown runs.
        player.quit();
        super.onDestroy();
    }

    @Override protected void onPause() {
        super.onPause();
        player.pause();
    }

    @Override protected void onResume() {
        super.onResume();
        player.resume();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        player.lowMemory();
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the running-critical level reaches the player; milder trim levels are handled by
        // the superclass alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            player.lowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        player.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        player.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE key events bypass normal dispatch; all others go through it and reach
        // onKeyDown or onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return player.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        return player.injectEvent(event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        return player.injectEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return player.injectEvent(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        return player.injectEvent(event);
    }
}
