/*
 * Builds MainActivity with a panorama's path and name and sends two later intents. It checks that
 * the splash shows until dismissSplash, and that the cube's preview path and a chosen audio file
 * reach a UnityHandler installed on WepanoInterface.
 */
package com.gardavio.unitylib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.gardavio.unitylib.SystemAnswers;
import com.gardavio.unitylib.unity.UnityHandler;
import com.gardavio.unitylib.unity.WepanoInterface;
import com.gardavio.unitylib.view.SplashDialog;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void clearHandler() {
        WepanoInterface.clearHandler();
    }

    // The splash covers Unity until its scripts dismiss it, a cube's path and name reach Unity
    // on start and on a later intent, and activity results go on to WepanoInterface.
    @Test
    public void splashCubeExtrasAndResultsReachUnity() throws Exception {
        // Path plus name becomes path/name_preview.jpg, e.g. /sd/wepano/outputs/p1_preview.jpg,
        // which reaches the handler even though it is set only after setup.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("path", "/sd/wepano/outputs").putExtra("name", "p1")).setup();
        MainActivity activity = controller.get();
        UnityHandler unity = new UnityHandler();
        WepanoInterface.setHandler(unity);
        controller.newIntent(new Intent().putExtra("path", "/sd/cubes").putExtra("name", "p2"));
        // Without a name this intent adds no call, as the expected list shows.
        controller.newIntent(new Intent().putExtra("path", "/sd/cubes"));

        // Waits up to about 2 s for the splash dialog to appear.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof SplashDialog); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash instanceof SplashDialog && splash.isShowing());
        activity.dismissSplash();
        assertFalse(splash.isShowing());

        // The chosen audio file's path is passed on as ResultAudio.
        WepanoInterface.chooseAudio(activity);
        SystemAnswers.result(activity, new Intent().setData(Uri.fromFile(new File("/sd/a.aac"))));
        assertEquals("[ResultPano [/sd/wepano/outputs/p1_preview.jpg], ResultPano [/sd/cubes/p2_preview.jpg],"
                + " ResultAudio /sd/a.aac]", unity.calls.toString());
    }
}
