/*
 * Runs GameActivity and the game tutorial under Robolectric, reusing AlbumActivityTest's recording
 * Unity handler and its until, grid and next helpers. One test writes cube face files into the
 * games folder, checks that only a complete set is listed and that a tap sends its f face to
 * Unity. The other installs packages through the shadow package manager. It then checks which
 * dialog answer copies the tutorial script, fetches BlockLauncher, hands the script over as a
 * content URI or starts the video.
 */
package com.gardavio.unitylib.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.unitylib.unity.WepanoProxy;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Game panoramas and the game tutorial, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Before
    public void setUp() {
        // Shares AlbumActivityTest's static record, so assertions read AlbumActivityTest.unity.
        AlbumActivityTest.startUnity();
    }

    @After
    public void tearDown() {
        WepanoProxy.clearHandler();
    }

    @Test
    public void listsCompleteCubePanoramasAndOpensOneInUnity() throws Exception {
        File minecraft = new File(FileUtils.getSubDirectory("games"), "minecraft");
        // Six one-byte faces make castle complete; half has only its f face and must not be
        // listed.
        for (String face : new String[]{"f", "b", "l", "r", "u", "d"}) {
            Files.write(new File(minecraft, "castle_" + face + ".png").toPath(), new byte[]{1});
        }
        Files.write(new File(minecraft, "half_f.png").toPath(), new byte[]{1});

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        RecyclerView grid = AlbumActivityTest.grid(game, R.id.game_local_recycler);
        AlbumActivityTest.until(() -> grid.getAdapter().getItemCount() > 0);
        // Laid out again after the items arrive, so the new child view exists to read and click.
        AlbumActivityTest.grid(game, R.id.game_local_recycler);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("castle", ((TextView) grid.getChildAt(0).findViewById(R.id.file_item_title)).getText().toString());
        grid.getChildAt(0).performClick();
        AlbumActivityTest.next(game, MainActivity.class);
        // The cube reaches Unity as the path of its f face.
        assertEquals("[ResultPano [" + new File(minecraft, "castle_f.png") + "]]", AlbumActivityTest.unity.toString());
    }

    private static AlertDialog tapImport(View button) {
        button.performClick();
        // Returns whatever dialog the import button raised.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so work posted by the button runs before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tutorialCopiesTheScriptAndOffersBlockLauncherAndTheVideo() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ((TabLayout) game.findViewById(R.id.game_tab_bar)).getTabAt(1).select();
        // Idled after selecting the tutorial tab so its views exist before game_lean_mc is looked
        // up.
        ShadowLooper.idleMainLooper();
        View button = game.findViewById(R.id.game_lean_mc);

        // Without BlockLauncher: the script is copied, and OK fetches BlockLauncher.
        press(tapImport(button), DialogInterface.BUTTON_POSITIVE);
        File script = new File(FileUtils.getWepanoDirectory(), "全景截图.js");
        try (InputStream asset = game.getAssets().open("MCPE-Screenshoter.js")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(script.toPath()));
        }
        assertEquals("https://static.panoapp.example/dist/static/game/minecraft/BlockLauncher.apk",
                shadowOf(game).getNextStartedActivity().getDataString());

        // With BlockLauncher and game 1.2: import the script into it, or watch the video.
        for (String[] app : new String[][]{{"net.example.mcpelauncher", "1.0"}, {"com.mojang.minecraftpe", "1.2.0"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.versionName = app[1];
            shadowOf(game.getPackageManager()).installPackage(info);
        }
        AlertDialog dialog = tapImport(button);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.2 Beta"));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(game).getNextStartedActivity();
        // The script is shared as a content URI with its file name percent-encoded, typed
        // application/js.
        assertEquals("content://com.gardavio.unitylib.fileProvider/external/wepano/%E5%85%A8%E6%99%AF%E6%88%AA%E5%9B%BE.js", open.getDataString());
        assertEquals("application/js", open.getType());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导入插件后"));

        // The neutral answer opens the tutorial video instead.
        press(tapImport(button), DialogInterface.BUTTON_NEUTRAL);
        Intent video = AlbumActivityTest.next(game, VideoActivity.class);
        assertEquals("http://static.panoapp.example/tutorial/minecraftpe.mp4", video.getStringExtra("url"));

        // The album's float button opens the same tutorial on its own.
        FragmentActivity tutorial = Robolectric.buildActivity(FragmentActivity.class,
                new Intent().putExtra("name", "GameTutorialFragment")).setup().get();
        // FragmentActivity given this name hosts the same tutorial view, which the album's float
        // button relies on.
        assertTrue(tutorial.findViewById(R.id.game_lean_mc) != null);
    }
}
