/*
 * Plays the registered handler in tests by turning each handler call into one string in calls.
 * start opens MainActivity, waits for its splash dialog and only then registers itself.
 */
package com.gardavio.unitylib.unity;

import com.gardavio.unitylib.activity.MainActivity;
import com.gardavio.unitylib.view.SplashDialog;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Unity's side in the tests: the WepanoHandler its scripts register, keeping each call it hears.
 */
public class UnityHandler implements WepanoHandler {
    public final List<String> calls = new ArrayList<>();

    @Override
    public void Invoke(String method, String data) {
        calls.add(method + " " + data);
    }

    @Override
    public void ResultTextures(int texture1, int texture2, int texture3, int texture4, boolean verticalFlip,
                               int imageWidth, int imageHeight, int paddingLeft, int paddingTop) {
        // The four texture ids are not recorded, so assertions see only flip, size and padding,
        // e.g. "ResultTextures true 200x100 0,0".
        calls.add("ResultTextures " + verticalFlip + " " + imageWidth + "x" + imageHeight + " " + paddingLeft + "," + paddingTop);
    }

    @Override
    public void ResultThumbnail(String thumbnailPath, int textureId, boolean verticalFlip, int imageWidth, int imageHeight) {
        calls.add("ResultThumbnail " + thumbnailPath + " " + verticalFlip + " " + imageWidth + "x" + imageHeight);
    }

    /** Opens MainActivity, waits for its splash (Unity loading) and registers this handler. */
    public MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 100 times, 20 ms apart (about two seconds), idling the main looper each
        // round so posted work can show the splash; if the splash never appears the handler is
        // registered anyway.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof SplashDialog); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        WepanoInterface.setHandler(this);
        return activity;
    }
}
