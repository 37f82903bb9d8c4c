/*
 * Robolectric tests of the update flow. A server rule hosts the latest-version JSON, release
 * notes, full packages and patches, and the tests drive StartActivity's update dialog,
 * DownloadService, the DownloadManager shadow and AppUpdater's channel helpers. Before each test,
 * version 3 is published with its notes while the app counts as version 2, so a newer version is
 * on offer unless a test replaces the JSON. Downloads are finished by hand: the shadow request's
 * file is fetched with HttpUtil and the completion broadcast is sent. After that, the install
 * intent and the saved file's bytes are checked.
 */
package com.gardavio.unitylib.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.gardavio.unitylib.DownloadService;
import com.gardavio.unitylib.R;
import com.gardavio.unitylib.ServerRule;
import com.gardavio.unitylib.activity.StartActivity;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * Base URL of the update folder served by the rule; every expected download URL is built from
     * it.
     */
    private static final String UPD = "http://upd.example/pano_android/";

    /**
     * Serves the bytes each test places with hostFile under a host name and path.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void publishVersionThree() throws Exception {
        // The release channel reads latest-release.json, where main 3 is the newest version, and
        // history/3.txt supplies the notes that the dialog message ends with.
        server.hostFile("upd.example", "pano_android/latest-release.json", "{\"main\":3}".getBytes(StandardCharsets.UTF_8));
        server.hostFile("static.example", "history/3.txt", "Faster stitching".getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the app (version 2) and waits for its update dialog. */
    private AlertDialog startAndAwaitUpdateDialog(StartActivity[] started) throws InterruptedException {
        // Remembers the dialog already showing, so a dialog left over from an earlier start in the
        // same test is not mistaken for the new one.
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        started[0] = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Real sleeps let work on other threads finish between looper idles. 200 rounds of 50 ms
        // bound the wait at about 10 seconds.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog with the update title counts; any other dialog shown during start is
            // skipped.
            if (dialog != previous && dialog != null && "版本更新".equals(shadowOf(dialog).getTitle().toString())) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no update dialog");
    }

    private static void accept(AlertDialog dialog) {
        // The click runs the button's listener, and idling the main looper then runs anything that
        // listener posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Finishes the latest download as DownloadManager does: the file in place, then the broadcast. */
    private void completeDownload() {
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The shadow hands out request ids counting up from zero, so the request count minus one
        // is the id of the most recent enqueue.
        long id = manager.getRequestCount() - 1;
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
        // HttpUtil fetches the request's URI into its destination file, so the file exists before
        // the completion broadcast arrives.
        assertTrue(HttpUtil.download(request.getUri().toString(), request.getDestination().getPath()));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries this id, letting the service tell its own download from others, as
        // the test with a second queued download checks.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
    }

    /** The install screen was asked for this file, which holds these bytes. */
    private void assertInstalled(String name, byte[] content) throws Exception {
        // Each call takes the oldest started activity not yet read, so two calls in one test check
        // two installs in the order they were asked for.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/" + name));
        // The file is read from the app's external downloads folder, so the download must be saved
        // there under exactly this name.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void newerVersionOffersTheFullPackageThenTheWebPage() throws Exception {
        // A one-element array lets the helper hand back the started activity alongside the dialog
        // it returns.
        StartActivity[] start = new StartActivity[1];
        AlertDialog dialog = startAndAwaitUpdateDialog(start);
        // The message names V3, uses the full-package wording, and ends with the notes from
        // history/3.txt after a line break.
        assertEquals("发现新版本 V3，是否下载完整安装包？\nFaster stitching", shadowOf(dialog).getMessage().toString());
        accept(dialog);
        // Accepting records a planned install in Config. When the app starts again with the
        // version still not installed, it offers the web page instead.
        assertTrue(Config.getInstance().getBoolean("isPlanInstall"));
        assertEquals(View.VISIBLE, start[0].findViewById(R.id.start_update).getVisibility());
        assertEquals(View.VISIBLE, start[0].findViewById(R.id.start_update_text).getVisibility());
        // No patch is hosted in this test, so the service is started for full/3-default.ap_. The
        // next test hosts a patch and gets the patch offer instead.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(UPD + "full/3-default.ap_", download.getStringExtra("url"));

        // Still not installed at the next start: the web page is offered.
        dialog = startAndAwaitUpdateDialog(start);
        assertEquals(app.getString(R.string.install_browser_text), shadowOf(dialog).getMessage().toString());
        accept(dialog);
        Intent web = shadowOf(start[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://fir.im/wepano", web.getDataString());
    }

    @Test
    public void downloadServiceInstallsThePatchedPackageOrFallsBackToTheFullOne() throws Exception {
        // Version 3 is the installed package with two extra bytes and one bit flipped at offset
        // 100. That keeps a bsdiff patch from the installed package to version3 small and valid.
        byte[] installed = Files.readAllBytes(Paths.get(app.getApplicationInfo().sourceDir));
        byte[] version3 = Arrays.copyOf(installed, installed.length + 2);
        version3[100] ^= 1;
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(installed, version3, patch);
        server.hostFile("upd.example", "pano_android/full/3-default.ap_", version3);
        // At first the patch URL serves text that is not a patch, so applying it fails and the
        // fallback to the full package can be checked.
        server.hostFile("upd.example", "pano_android/patches/3-2-default.patch", "not a patch".getBytes(StandardCharsets.UTF_8));

        AlertDialog dialog = startAndAwaitUpdateDialog(new StartActivity[1]);
        // With a patch file hosted, the dialog uses the incremental-update wording instead of the
        // full-package one.
        assertEquals("发现新版本 V3，是否下载增量更新？\nFaster stitching", shadowOf(dialog).getMessage().toString());
        accept(dialog);
        Intent patchDownload = shadowOf(app).getNextStartedService();
        assertEquals(UPD + "patches/3-2-default.patch", patchDownload.getStringExtra("url"));

        // The service is built with an intent that has no url extra, so this first start must show
        // the nothing-to-download toast.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class)).create();
        // The second argument is the start id; each later start in this test uses a new one.
        service.startCommand(0, 1);
        assertEquals(app.getString(R.string.not_have_download), ShadowToast.getTextOfLatestToast());

        // The patch does not apply: the full package is downloaded and installed.
        service.withIntent(patchDownload).startCommand(0, 2);
        completeDownload();
        assertEquals(app.getString(R.string.install_patch_err_text), ShadowToast.getTextOfLatestToast());
        // The fallback download is not started synchronously, so the loop polls the next started
        // service for up to 200 rounds of 50 ms.
        Intent fullDownload = null;
        for (int i = 0; i < 200 && fullDownload == null; i++) {
            Thread.sleep(50);
            fullDownload = shadowOf(app).getNextStartedService();
        }
        assertEquals(UPD + "full/3-default.ap_", fullDownload.getStringExtra("url"));
        service.withIntent(fullDownload).startCommand(0, 3);
        completeDownload();
        // The full package is saved as the version name with an apk extension and must equal
        // version3 byte for byte.
        assertInstalled("3-default.apk", version3);

        // A good patch is applied to the installed package.
        server.hostFile("upd.example", "pano_android/patches/3-2-default.patch", patch.toByteArray());
        // The first patch intent is reused. completeDownload fetches its URL again, so this time
        // the valid patch arrives.
        service.withIntent(patchDownload).startCommand(0, 4);
        completeDownload();
        // The patched file is named after both versions and must equal version3, which only holds
        // if the patch was applied to the installed package.
        assertInstalled("3-2-default_patch.apk", version3);
    }

    @Test
    public void anotherDownloadFinishingFirstLeavesThisOneToInstall() throws Exception {
        // A single byte is enough as the package, since this test only checks which download ends
        // up installed.
        server.hostFile("upd.example", "pano_android/full/3-default.ap_", new byte[]{3});
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Another download is queued before the service's, so its id differs; its completion
        // broadcast must not end the service's wait.
        long other = manager.enqueue(new DownloadManager.Request(android.net.Uri.parse(UPD + "other.ap_")));
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class).putExtra("url", UPD + "full/3-default.ap_"))
                .create().startCommand(0, 1);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, other));
        ShadowLooper.idleMainLooper();
        // completeDownload finishes the latest request, which is the service's own, and only then
        // is its package installed.
        completeDownload();
        assertInstalled("3-default.apk", new byte[]{3});
    }

    @Test
    public void sameOrUnknownVersionPlansNoInstall() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        // Both halves start with a planned install, to show that the check clears it.
        Config.getInstance().putBoolean("isPlanInstall", true);
        // Latest version 2 equals the running version, so nothing is newer.
        server.hostFile("upd.example", "pano_android/latest-release.json", "{\"main\":2}".getBytes(StandardCharsets.UTF_8));
        AppUpdater.checkUpdate(app, handler);
        assertFalse(Config.getInstance().getBoolean("isPlanInstall"));

        Config.getInstance().putBoolean("isPlanInstall", true);
        // With the JSON deleted, the latest version reads -1, and that also leaves no install
        // planned.
        new File(server.server.hostFolder("upd.example"), "pano_android/latest-release.json").delete();
        assertEquals(-1, AppUpdater.getLatestVersion());
        AppUpdater.checkUpdate(app, handler);
        assertFalse(Config.getInstance().getBoolean("isPlanInstall"));
    }

    @Test
    public void channelIsSavedReadAndNamed() throws Exception {
        // With nothing saved, the channel is release. getChannelName maps release, beta and dev to
        // fixed display names and returns any other channel as it is.
        assertEquals("release", AppUpdater.getChannel());
        assertEquals("标准版", AppUpdater.getChannelName());
        AppUpdater.saveChannel("beta");
        assertEquals("beta", AppUpdater.getChannel());
        assertEquals("测试版", AppUpdater.getChannelName());
        // The latest version is read from latest-<channel>.json, so after saving beta the beta
        // file decides.
        server.hostFile("upd.example", "pano_android/latest-beta.json", "{\"main\":3}".getBytes(StandardCharsets.UTF_8));
        assertEquals(3, AppUpdater.getLatestVersion());
        AppUpdater.saveChannel("dev");
        assertEquals("开发版", AppUpdater.getChannelName());
        AppUpdater.saveChannel("nightly");
        assertEquals("nightly", AppUpdater.getChannelName());
        // Saving an empty channel makes getChannel fall back to release.
        AppUpdater.saveChannel("");
        assertEquals("release", AppUpdater.getChannel());
    }
}
