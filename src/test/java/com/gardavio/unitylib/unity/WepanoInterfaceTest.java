/*
 * Drives WepanoInterface's static entry points from a running MainActivity, with UnityHandler
 * registered, and checks what each one sends back. Pickers and cameras are answered through
 * SystemAnswers, and their results are fed in as media-store rows. The album, the camera chooser,
 * install prompts, import intents, bitmap work, permissions, sharing and server registration each
 * get their own test. Results are compared as the ordered text of unity.calls, and the static
 * handler and StartActivity's flag are cleared after each test.
 */
package com.gardavio.unitylib.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.ServerRule;
import com.gardavio.unitylib.SystemAnswers;
import com.gardavio.unitylib.activity.AlbumActivity;
import com.gardavio.unitylib.activity.MainActivity;
import com.gardavio.unitylib.activity.SendPanoCubeActivity;
import com.gardavio.unitylib.activity.StartActivity;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.view.ChoosePanoCameraDialog;

import example.server.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** WepanoInterface as Unity's scripts call it, from MainActivity, with Unity's handler set. */
@RunWith(RobolectricTestRunner.class)
public class WepanoInterfaceTest {
    /**
     * Runs the local API server whose accounts tokenAuthCodeAndImageDatabase reads back.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final UnityHandler unity = new UnityHandler();
    private MainActivity activity;

    @Before
    public void openUnity() throws Exception {
        // Each test starts with the splash shown and the handler registered, so results reach
        // unity.calls directly.
        activity = unity.start();
    }

    @After
    public void clearStatics() {
        // The handler and the flag are static and outlive a test; clearing them keeps one test's
        // handler or chooser flag out of the next.
        WepanoInterface.clearHandler();
        StartActivity.isTakePanoramaAndResult = false;
    }

    /**
     * Inserts a media-store row with only a display name and returns its content uri, giving the
     * pickers something to resolve.
     */
    private Uri mediaRow(Uri table, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        return app.getContentResolver().insert(table, values);
    }

    /**
     * Reads the DATA column of the row, which is the file path that reported results are compared
     * against.
     */
    private String pathOf(Uri row) {
        try (Cursor cursor = app.getContentResolver().query(row, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private String answer(Uri data) {
        // A null uri answers with no Intent at all. The action and MIME type of the Intent that
        // comes back identify which kind of screen was asked for.
        Intent started = SystemAnswers.result(activity, data == null ? null : new Intent().setData(data));
        return started.getAction() + " " + started.getType();
    }

    // Each picker and camera starts the system screen for its kind, and the file behind what
    // the system returns reaches Unity (the pano picker also reopens Unity).
    @Test
    public void pickersAndCamerasReturnTheFilesOfTheirResults() throws Exception {
        Uri image = mediaRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg");
        Uri video = mediaRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "b.mp4");
        Uri audio = mediaRow(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "c.aac");
        WepanoInterface.choosePhoto(activity);
        // Each answer also queues one result for the handler; the whole list is checked at the
        // end, in call order.
        assertEquals("android.intent.action.GET_CONTENT image/jpeg", answer(image));
        WepanoInterface.choosePhotoAndReturnPano(activity);
        answer(image);
        // Besides reporting the pano, the pano picker starts MainActivity again.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        WepanoInterface.chooseVideo(activity);
        assertEquals("android.intent.action.GET_CONTENT video/*", answer(video));
        WepanoInterface.chooseAudio(activity);
        assertEquals("android.intent.action.GET_CONTENT audio/*", answer(audio));

        WepanoInterface.takePhotoAndResult(activity);
        // The camera intent carries the uri to write into. The test writes a 4 x 4 JPEG there
        // itself, as a camera app would, before answering with no data.
        Uri output = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A capture request carries no MIME type, hence "null" after the action.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " null", answer(null));
        // The video camera does return data, here a row made by the test, and that row's file is
        // what gets reported.
        Uri taken = mediaRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "d.mp4");
        WepanoInterface.takeVideoAndResult(activity);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE + " null", answer(taken));

        // Six results in request order: photo, pano, video and audio pickers, then photo camera
        // and video camera. The photo camera's result is the path behind its output uri.
        assertEquals("[ResultPhoto " + pathOf(image) + ", ResultPano " + pathOf(image) + ", ResultVideo " + pathOf(video)
                + ", ResultAudio " + pathOf(audio) + ", ResultPhoto " + pathOf(output) + ", ResultVideo " + pathOf(taken) + "]",
                unity.calls.toString());
        // The reported file holds the JPEG the test wrote, so it is not empty.
        assertTrue(new File(pathOf(output)).length() > 0);
    }

    // onActivityResult: a picker or camera left without a choice, a video the system cannot find
    // and other request codes report nothing; the codes of Android before 4.4 (43, 50) report like
    // their later twins.
    @Test
    public void activityResultsAreRoutedByRequestCode() {
        Uri image = mediaRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg");
        // Canceled with no data, so nothing reaches the handler.
        WepanoInterface.onActivityResult(44, Activity.RESULT_CANCELED, null, activity);
        // A capture is started first, so the canceled result that follows arrives while a capture
        // is pending.
        WepanoInterface.takePhotoAndResult(activity);
        WepanoInterface.onActivityResult(47, Activity.RESULT_CANCELED, null, activity);
        // A content uri that no provider serves cannot be turned into a file, so no video is
        // reported.
        WepanoInterface.onActivityResult(49, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/1")), activity);
        // Three results for the same image yield only two reports, ResultPhoto then ResultPano, so
        // one of these three codes reports nothing.
        WepanoInterface.onActivityResult(48, Activity.RESULT_OK, new Intent().setData(image), activity);
        WepanoInterface.onActivityResult(43, Activity.RESULT_OK, new Intent().setData(image), activity);
        WepanoInterface.onActivityResult(50, Activity.RESULT_OK, new Intent().setData(image), activity);
        assertEquals("[ResultPhoto " + pathOf(image) + ", ResultPano " + pathOf(image) + "]", unity.calls.toString());
        // The pano result also starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // The in-app capture opens Unity once the camera is allowed; the chooser offers only the
    // installed camera apps and opens the one picked; a missing one is offered for download.
    @Test
    public void takePanoramaByCameraTypeAndTheChooser() {
        WepanoInterface.takePanorama(activity);
        // The in-app capture asks for the camera permission first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        SystemAnswers.permissions(activity, true);
        // Once the permission is granted, the handler gets ResultPano with empty data and
        // MainActivity is started.
        assertEquals("[ResultPano ]", unity.calls.toString());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With only this package installed, the chooser shows the R.id.choose_camera_google row
        // and hides the R.id.choose_camera_cyclops row.
        PackageInfo camera = new PackageInfo();
        camera.packageName = "com.google.android.GoogleCamera";
        shadowOf(app.getPackageManager()).installPackage(camera);
        ChoosePanoCameraDialog chooser = new ChoosePanoCameraDialog(activity);
        chooser.show();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.choose_camera_google).getVisibility());
        assertEquals(View.GONE, chooser.findViewById(R.id.choose_camera_cyclops).getVisibility());
        // Picking the row starts the camera activity, sets the static flag that clearStatics
        // resets, and closes the dialog.
        chooser.findViewById(R.id.choose_camera_google).performClick();
        assertEquals("com.android.camera.CameraActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(StartActivity.isTakePanoramaAndResult);
        assertFalse(chooser.isShowing());

        // A missing camera app is downloaded on "是", from Unity's screen as from the launcher,
        // which shows its progress views.
        shadowOf(app.getPackageManager()).removePackage(camera.packageName);
        // Camera types 1 and 2 each have their own question and download url; type 2 is also
        // checked from StartActivity.
        installCamera(activity, 1, "未检测到谷歌相机，是否安装？", "http://cdn.example/www/GoogleCamera/2.7.010.apk");
        installCamera(activity, 2, "未检测到纸盒相机，是否安装？", "http://cdn.example/www/GoogleCamera/com.google.vr.apk");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        installCamera(start, 2, "未检测到纸盒相机，是否安装？", "http://cdn.example/www/GoogleCamera/com.google.vr.apk");
        // From StartActivity, the download also shows its progress views.
        assertEquals(View.VISIBLE, start.findViewById(R.id.start_update).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.start_update_text).getVisibility());
    }

    /**
     * Calls takePanorama with the given camera type, checks the prompt's text, accepts it and
     * checks the "url" extra of the service started for the download.
     */
    private void installCamera(Activity from, int cameraType, String question, String url) {
        WepanoInterface.takePanorama(from, cameraType);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted, so the looper must run before the service shows
        // up.
        ShadowLooper.idleMainLooper();
        assertEquals(url, shadowOf(app).getNextStartedService().getStringExtra("url"));
    }

    // The album opens to choose a panorama, a picked item reaches Unity, and Unity returns to
    // the launcher.
    @Test
    public void choosePanoItemClickAndReturnNative() {
        WepanoInterface.choosePano(activity);
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertTrue(album.getBooleanExtra("isFromChoose", false));
        WepanoInterface.onPanoItemClick(activity, new String[]{"/sd/a.jpg", "/sd/b.jpg"});
        // The picked paths reach the handler as one ResultPano, written as a bracketed list.
        assertEquals("[ResultPano [/sd/a.jpg, /sd/b.jpg]]", unity.calls.toString());
        WepanoInterface.returnNative(activity);
        // returnNative leaves for StartActivity.
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // Another app's cube panorama comes in through SendPanoCubeActivity, a game's through the
    // launcher's import intent once confirmed; both reach Unity.
    @Test
    public void gameCubeImportAndSendPanoCube() {
        // The activity reports path + "/" + name + "_preview.jpg" (here /sd/cube/c1_preview.jpg)
        // and finishes at once, which isFinishing shows right after setup.
        assertTrue(Robolectric.buildActivity(SendPanoCubeActivity.class,
                new Intent().putExtra("path", "/sd/cube").putExtra("name", "c1")).setup().get().isFinishing());

        // Granted before the launcher starts, as the import works on files in external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent("com.meldavex.wepano.panorama.loadcube")
                .putExtra("from", "minecraft").putExtra("prefix", "world1")).setup().get();
        // Exactly one AlertDialog is shown for the import, and accepting it triggers the reports.
        assertEquals("asked once", 1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the send's preview come the import's two reports. First is ResultGameCube, with
        // from and prefix as JSON. Second is ResultPano for the front face, at external
        // storage/wepano/games/<from>/<prefix>_f.png, the same face the cube scan names its
        // entries by.
        assertEquals("[ResultPano [/sd/cube/c1_preview.jpg], ResultGameCube {\"from\":\"minecraft\",\"prefix\":\"world1\"}, ResultPano "
                + Environment.getExternalStorageDirectory() + "/wepano/games/minecraft/world1_f.png]", unity.calls.toString());
        // Accepting the import also makes the launcher start MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Writes a plain width x height bitmap as a PNG and returns the same file, so a call can sit
     * inside another call's arguments.
     */
    private static File png(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // A panorama becomes Unity's textures, a thumbnail one texture at most 512 wide;
    // a compressed copy is reported with its size, and a failure as such.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void texturesAndCompressedImagesAreReported() throws Exception {
        // Native graphics mode makes bitmaps encode and decode for real, so the sizes reported
        // below are those of the files.
        File pano = png(new File(app.getFilesDir(), "pano.png"), 200, 100);
        WepanoInterface.loadPanorama(activity, pano.getPath());
        File big = png(new File(app.getFilesDir(), "big.png"), 1100, 550);
        WepanoInterface.loadThumbnail(activity, big.getPath());
        // The 200 x 100 pano is reported at full size, with flip set and no padding. The 1100 x
        // 550 thumbnail comes back as 550 x 275, half on each side.
        assertEquals("[ResultTextures true 200x100 0,0, ResultThumbnail " + big + " true 550x275]", unity.calls.toString());

        // Cleared so that the two compress results are calls 0 and 1.
        unity.calls.clear();
        WepanoInterface.compressImage(pano.getPath(), "small.jpg", 50);
        // The source file does not exist, so this call is the failure case.
        WepanoInterface.compressImage(new File(app.getFilesDir(), "none.png").getPath(), "none.jpg", 50);
        File small = new File(app.getFilesDir(), "small.jpg");
        // Each compress result is "CompressedImage " followed by JSON, so the prefix is cut off
        // before parsing.
        JSONObject done = new JSONObject(unity.calls.get(0).substring("CompressedImage ".length()));
        // The target name resolves into the files directory. TargetSize is the written file's
        // length, and the dimensions are the source's 200 x 100. toString escapes slashes as \/,
        // which replace undoes before comparing.
        assertEquals("{\"SourceName\":\"" + pano + "\",\"TargetName\":\"" + small + "\",\"Succeeded\":true,\"TargetSize\":"
                + small.length() + ",\"TargetWidth\":200,\"TargetHeight\":100}", done.toString().replace("\\/", "/"));
        assertFalse(new JSONObject(unity.calls.get(1).substring("CompressedImage ".length())).getBoolean("Succeeded"));
    }

    // A granted permission is reported to Unity, a refused one explained in a toast; Unity's
    // toasts show on the UI thread.
    @Test
    public void permissionRequestsAndToasts() {
        WepanoInterface.requestCameraPermission(activity);
        // On a grant, the handler hears onRequestPermissionSuccess followed by the permission
        // name.
        SystemAnswers.permissions(activity, true);
        WepanoInterface.requestPermission(activity, Manifest.permission.RECORD_AUDIO);
        // On a refusal, only a toast with R.string.give_app_per appears, and nothing goes to the
        // handler.
        SystemAnswers.permissions(activity, false);
        assertEquals(activity.getString(R.string.give_app_per), ShadowToast.getTextOfLatestToast());
        assertEquals("[onRequestPermissionSuccess android.permission.CAMERA]", unity.calls.toString());
        WepanoInterface.showToast(activity, "Unity");
        // showToast posts to the UI thread, so the toast exists only after the looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("Unity", ShadowToast.getTextOfLatestToast());
    }

    // A share goes out as a send intent through the chooser; with no platform account signed
    // in, the token asked for comes back empty.
    @Test
    public void shareClearShareAndAccessToken() {
        WepanoInterface.share(activity, "Title", "Text", "http://img/a.jpg", "http://share/p1", "http://site");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the send intent in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND, chooser.getAction() + " " + send.getAction());
        // The text is the title, the text and the share url joined by newlines; the image url and
        // site are not part of it.
        assertEquals("Title\nText\nhttp://share/p1", send.getStringExtra(Intent.EXTRA_TEXT));
        WepanoInterface.clearShare(activity, "Wechat");
        WepanoInterface.getAccessToken(activity, "Wechat");
        // clearShare sends nothing to the handler. getAccessToken reports "ResultToken-" followed
        // by the platform name passed in, with empty data.
        assertEquals("[ResultToken-Wechat ]", unity.calls.toString());
    }

    // Unity reads the token and auth code the launcher's registration stored; a new image is
    // handed to the media scanner.
    @Test
    public void tokenAuthCodeAndImageDatabase() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted, starting the launcher runs the registration against the test
        // server.
        Robolectric.buildActivity(StartActivity.class).setup();
        // Polls up to 500 times, 20 ms apart (about ten seconds), until the registration has
        // stored an auth code in Config.
        for (int i = 0; i < 500 && Config.getInstance().getString("authCode").isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ApiServer.Account account = server.server.accounts().get(0);
        // The values read back are those of the server's first account.
        assertEquals(account.token + " " + account.authCode, WepanoInterface.getToken() + " " + WepanoInterface.getAuthCode());

        WepanoInterface.updateImageDatabase(activity, "/sd/wepano/outputs/p.jpg");
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE + " file:///sd/wepano/outputs/p.jpg", scan.getAction() + " " + scan.getData());
    }
}
