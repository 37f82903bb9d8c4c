package com.gardavio.unitylib;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.gardavio.unitylib.activity.MainActivity;
import com.gardavio.unitylib.unity.WepanoHandler;
import com.gardavio.unitylib.unity.WepanoInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part (README): opens MainActivity, registers a WepanoHandler that prints what it
 * receives and calls WepanoInterface as Unity's scripts do. The system's pickers and camera answer
 * through Robolectric. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityExample {
    private MainActivity activity;

    @Test
    public void playUnity() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WepanoInterface.setHandler(new WepanoHandler() {
            @Override
            public void Invoke(String method, String data) {
                System.out.println("Unity <- " + method + " " + data);
            }

            @Override
            public void ResultTextures(int texture1, int texture2, int texture3, int texture4, boolean verticalFlip,
                                       int imageWidth, int imageHeight, int paddingLeft, int paddingTop) {
                System.out.println("Unity <- textures " + texture1 + "," + texture2 + "," + texture3 + "," + texture4
                        + " of " + imageWidth + "x" + imageHeight + " padded " + paddingLeft + "," + paddingTop);
            }

            @Override
            public void ResultThumbnail(String thumbnailPath, int textureId, boolean verticalFlip, int imageWidth, int imageHeight) {
                System.out.println("Unity <- thumbnail texture " + textureId + " of " + imageWidth + "x" + imageHeight);
            }
        });
        runFor(400);
        System.out.println("MainActivity shows " + ShadowDialog.getLatestDialog().getClass().getSimpleName() + "; Unity dismisses it");
        activity.dismissSplash();

        // The gallery picks a photo the run put in the MediaStore.
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "pano.jpg");
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        try (OutputStream out = activity.getContentResolver().openOutputStream(picked)) {
            Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        WepanoInterface.choosePhoto(activity);
        SystemAnswers.result(activity, new Intent().setData(picked));
        // The camera writes its photo where it was told.
        WepanoInterface.takePhotoAndResult(activity);
        Uri output = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SystemAnswers.result(activity, null);

        File pano = new File(activity.getFilesDir(), "pano.png");
        try (FileOutputStream out = new FileOutputStream(pano)) {
            Bitmap.createBitmap(1001, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WepanoInterface.loadPanorama(activity, pano.getPath());
        WepanoInterface.loadThumbnail(activity, pano.getPath());
        WepanoInterface.compressImage(pano.getPath(), "pano_small.jpg", 60);

        WepanoInterface.requestCameraPermission(activity);
        SystemAnswers.permissions(activity, true);
        WepanoInterface.recordAudio(activity, 1);
        SystemAnswers.permissions(activity, true);
        runFor(50);
        View button = ShadowDialog.getLatestDialog().findViewById(R.id.audio_dialog_btn);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        button.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        runFor(1500);

        WepanoInterface.showToast(activity, "Hello from Unity");
        runFor(20);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        WepanoInterface.onPanoItemClick(activity, new String[]{pano.getPath()});
        System.out.println("getToken: \"" + WepanoInterface.getToken() + "\"");
        WepanoInterface.returnNative(activity);
        System.out.println("returnNative opens " + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        WepanoInterface.clearHandler();
    }

    private static void runFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
