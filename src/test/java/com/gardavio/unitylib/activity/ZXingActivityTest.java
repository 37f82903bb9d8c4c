/*
 * Feeds QR codes to the scanner as fake camera preview frames and checks the result against
 * ServerRule's local server. A panorama code downloads six cube face files into the games folder
 * and opens Unity with one of them. A code whose folder points outside that folder downloads
 * nothing, and any other code opens its page in TBSActivity. A refused or empty file list ends the
 * loading dialog with a network toast. The waiting and the list of Unity messages come from
 * AlbumActivityTest, and WepanoProxy's handler is cleared after each test.
 */
package com.gardavio.unitylib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.ServerRule;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.unitylib.net.ApiService;
import com.gardavio.unitylib.unity.WepanoProxy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The QR scanner: a panorama code downloads its six cube faces, other codes open the page. */
@RunWith(RobolectricTestRunner.class)
public class ZXingActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        WepanoProxy.clearHandler();
    }

    /** Shows the code to the scanner view's camera: one preview frame with the code drawn in it. */
    private static void scan(ZXingActivity activity, String text) throws Exception {
        show(activity, text);
        // A panorama code shows the loading dialog until its files are down.
        AlbumActivityTest.until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void show(ZXingActivity activity, String text) throws Exception {
        // The preview size comes from the private camera field of the scanner view.
        Camera camera = ReflectionHelpers.getField(activity.findViewById(R.id.zxingview), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A square code, size.height on each side, so it fits the frame's height. For a 640x480
        // preview it is 480x480 and fills the left 480 columns.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // A YUV 4:2:0 buffer: width*height luma bytes plus half as many again for chroma, 460800
        // bytes for 640x480. Only the luma rows are written, 0 for dark modules and 255 elsewhere,
        // including columns to the right of the code.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (x < size.height && code.get(x, y) ? 0 : 255);
            }
        }
        // Hands the frame to the preview callback the scanner registered.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void panoramaCodeDownloadsSixFacesThenOpensUnityAndOtherCodesOpenThePage() throws Exception {
        // The account the first start registers.
        JSONObject account = new JSONObject(ApiService.register("", "secret"));
        Config.getInstance().putString("token", account.getString("Token"));
        Config.getInstance().putString("authCode", account.getString("AuthCode"));
        for (String face : new String[]{"f", "b", "l", "r", "u", "d"}) {
            // One single-byte file for each face, at c7/castle_<face>.png.
            server.hostFile("cubemaps.panoapp.example", "c7/castle_" + face + ".png", new byte[]{1});
        }
        AlbumActivityTest.startUnity();

        // The camera permission is asked for; once granted the scans reach the screen.
        ZXingActivity scanner = Robolectric.buildActivity(ZXingActivity.class).setup().get();
        // The scanner first asks for the camera. The grant is recorded, and the result is then
        // replayed into the activity.
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The code stays in front of the camera for two frames: the second only asks to wait.
        show(scanner, "http://w.panoapp.example/v?n=castle&f=c7&e=png");
        scan(scanner, "http://w.panoapp.example/v?n=castle&f=c7&e=png");
        assertTrue(ShadowToast.showedToast("等待内容下载完成，请稍候……"));
        File minecraft = new File(FileUtils.getSubDirectory("games"), "minecraft");
        String[] faces = minecraft.list();
        Arrays.sort(faces);
        // Each file is named from the folder, an underscore and the served name.
        assertEquals("[c7_castle_b.png, c7_castle_d.png, c7_castle_f.png, c7_castle_l.png, c7_castle_r.png, c7_castle_u.png]",
                Arrays.toString(faces));
        AlbumActivityTest.next(scanner, MainActivity.class);
        assertEquals(1, AlbumActivityTest.unity.size());
        String opened = AlbumActivityTest.unity.get(0);
        // Drops the last 6 characters, the face letter, ".png" and "]", since only the prefix is
        // fixed. "ResultPano [<dir>/c7_castle_f.png]" becomes "ResultPano [<dir>/c7_castle_".
        assertEquals("ResultPano [" + minecraft + "/c7_castle_", opened.substring(0, opened.length() - "x.png]".length()));

        // A code whose files would land outside the game folder downloads none.
        scan(scanner, "http://w.panoapp.example/v?n=castle&f=../cubemaps.panoapp.example/c7&e=png");
        assertEquals("遇到网络错误，请尝试重新扫码", ShadowToast.getTextOfLatestToast());
        // Still six files, and no sibling folder named after the host.
        assertEquals(6, minecraft.list().length);
        assertFalse(new File(FileUtils.getSubDirectory("games"), "cubemaps.panoapp.example").exists());

        // A code that is not a panorama link opens TBSActivity with the code's text as its url.
        scan(scanner, "https://www.example.com/page?id=1");
        assertEquals("https://www.example.com/page?id=1",
                AlbumActivityTest.next(scanner, TBSActivity.class).getStringExtra("url"));
    }

    @Test
    public void refusedOrEmptyListEndsTheWait() throws Exception {
        // File.delete removes the folder only if it is empty.
        new File(FileUtils.getSubDirectory("games"), "minecraft").delete();
        // Granted before the screen is built, so no permission request comes up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ZXingActivity scanner = Robolectric.buildActivity(ZXingActivity.class).setup().get();
        // Not signed in: the server refuses the list.
        scan(scanner, "http://w.panoapp.example/v?n=castle&f=c7&e=png");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("遇到网络错误，请尝试重新扫码", ShadowToast.getTextOfLatestToast());
        // Signed in, with no files on the server: none is written.
        JSONObject account = new JSONObject(ApiService.register("", "secret"));
        Config.getInstance().putString("token", account.getString("Token"));
        Config.getInstance().putString("authCode", account.getString("AuthCode"));
        scan(scanner, "http://w.panoapp.example/v?n=castle&f=c7&e=png");
        assertEquals("遇到网络错误，请尝试重新扫码", ShadowToast.getTextOfLatestToast());
    }
}
