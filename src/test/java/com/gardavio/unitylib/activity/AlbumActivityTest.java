/*
 * Drives AlbumActivity, PreviewActivity and ImageLoader under Robolectric over real JPEGs written
 * into the outputs subdirectory and rows inserted into the MediaStore. Each test then checks what
 * the screens show, which activities they start and which calls reach Unity. Before each test,
 * storage permission is granted and a recording WepanoHandler is installed that appends every
 * Invoke to the static unity list; tearDown removes it. Background work is awaited with until,
 * which alternates idling the main looper with short sleeps, and grids are measured and laid out
 * at 1080x1920 before their children are read. startUnity, until, grid and next are
 * package-visible so GameActivityTest reuses them.
 */
package com.gardavio.unitylib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavio.unitylib.R;
import com.gardavio.unitylib.ServerRule;
import com.gardavio.unitylib.cache.ImageLoader;
import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.unitylib.helper.ImageUtils;
import com.gardavio.unitylib.unity.WepanoHandler;
import com.gardavio.unitylib.unity.WepanoProxy;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The album as a user runs it: its tabs, the local panoramas and their preview,
 * over real files in wepano/outputs and images of the MediaStore.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    /**
     * The tutorial download test hosts its file on this rule's server with hostFile.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /** What Unity's handler receives. */
    static final List<String> unity = new ArrayList<>();

    /**
     * Installs a handler that records each Invoke as "method data", so a single call with a list
     * argument reads back as "[ResultPano [/path]]" from unity.toString(); texture and thumbnail
     * callbacks are dropped.
     */
    static void startUnity() {
        // The list is static, so it is emptied here or it would still hold the previous test's
        // calls.
        unity.clear();
        WepanoProxy.setHandler(new WepanoHandler() {
            public void Invoke(String method, String data) {
                unity.add(method + " " + data);
            }

            public void ResultTextures(int a, int b, int c, int d, boolean flip, int w, int h, int l, int t) {
            }

            public void ResultThumbnail(String path, int texture, boolean flip, int w, int h) {
            }
        });
    }

    @Before
    public void setUp() {
        // Granted before any activity is built, so screens that check write access at start
        // already see it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startUnity();
    }

    @After
    public void tearDown() {
        // Removes the recording handler so later tests, including those in other classes, begin
        // without it.
        WepanoProxy.clearHandler();
    }

    /**
     * Writes an all-black JPEG of the given size and returns the same file; sizes matter to the
     * album, e.g. 400x200 files in outputs are listed as panoramas while 100x100 cube faces are
     * not listed on their own.
     */
    private static File image(File file, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** A MediaStore row with its image file, as a camera app adds a photo. */
    private static Uri galleryImage(String name, int width, int height) throws Exception {
        // Only name and MIME type are set; the resolver assigns the row and its URI, and the JPEG
        // bytes go in through openOutputStream.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // Try-with-resources closes the stream, so all bytes are written before the URI is handed
        // out.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        return uri;
    }

    /** Runs the main looper while the screen's tasks work on their threads, until done (10 s at most). */
    static void until(BooleanSupplier done) throws Exception {
        // At most 500 rounds of 20 ms give the 10 s bound; on timeout it returns quietly, so
        // callers follow with their own assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Idling runs what worker threads posted back to the main thread; the sleep gives
            // those threads time to post.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Waits for the local panoramas to load, which ends with a toast. */
    private static void untilLoaded() throws Exception {
        // ShadowToast.showedToast matches any toast shown so far with that text.
        until(() -> ShadowToast.showedToast("全景图加载完成"));
        // Reset so a later untilLoaded, as after a deletion, waits for a fresh load toast instead
        // of matching this one.
        ShadowToast.reset();
    }

    private static AlbumActivity openAlbum(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume before the wait for its load
        // toast.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        untilLoaded();
        return album;
    }

    static RecyclerView grid(Activity activity, int id) {
        RecyclerView grid = (RecyclerView) activity.findViewById(id);
        // A RecyclerView creates its item views only during layout, so without this measure and
        // layout at 1080x1920 getChildAt would find no child.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    static Intent next(Activity activity, Class<?> started) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // is checked once and in the order it was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void tabsFloatButtonQrCodeAndDraftResume() throws Exception {
        // An existing .vrproj here makes the album offer to resume the draft; in choose mode it
        // must not.
        File draft = new File(Environment.getExternalStorageDirectory(), "MELDAVEX/Presenter/Deposit.vrproj");
        draft.getParentFile().mkdirs();
        draft.createNewFile();
        Uri photo = galleryImage("photo.jpg", 600, 200);

        // Opened to choose a panorama for Unity: no draft check, no float button.
        AlbumActivity chooser = openAlbum(new Intent().putExtra("isFromChoose", true));
        // No dialog at all: the chooser skipped the draft check.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, chooser.findViewById(R.id.choose_pano_float_btn).getVisibility());

        // Extra page 1 opens the album on the second tab.
        AlbumActivity album = openAlbum(new Intent().putExtra("page", 1));
        // Kept now while it is the latest dialog; its resume button is pressed last, after the
        // other buttons have been tried.
        AlertDialog draftDialog = ShadowAlertDialog.getLatestAlertDialog();
        TabLayout tabs = (TabLayout) album.findViewById(R.id.choose_pano_tab_bar);
        assertEquals(3, tabs.getTabCount());
        assertEquals("游戏全景", tabs.getTabAt(1).getText());
        assertEquals(1, tabs.getSelectedTabPosition());

        View floatButton = album.findViewById(R.id.choose_pano_float_btn);
        // On the game tab the float button opens the game tutorial in FragmentActivity.
        floatButton.performClick();
        assertEquals("GameTutorialFragment", next(album, FragmentActivity.class).getStringExtra("name"));
        tabs.getTabAt(2).select();
        assertEquals(View.GONE, floatButton.getVisibility());

        // On the first tab choose mode is left by its cancel button.
        tabs.getTabAt(0).select();
        // A long tap on the first panorama enters choose mode; its back button must hide the
        // choose bar again.
        grid(album, R.id.local_pano_recycler).getChildAt(0).performLongClick();
        album.findViewById(R.id.album_choose_bar_back).performClick();
        assertEquals(View.GONE, album.findViewById(R.id.album_choose_bar).getVisibility());

        // There the float button picks a gallery photo and hands it to Unity.
        assertEquals(View.VISIBLE, floatButton.getVisibility());
        floatButton.performClick();
        Intent pick = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Delivers the picker's answer as if the user chose the gallery photo.
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // A single picked photo arrives as its bare path, "ResultPano /path", unlike the bracketed
        // lists sent for chosen panoramas.
        assertEquals("[ResultPano " + ImageUtils.getGalleryPath(album, photo) + "]", unity.toString());
        next(album, MainActivity.class);

        album.findViewById(R.id.choose_pano_qr_code).performClick();
        next(album, ZXingActivity.class);

        // Resuming the draft sends "ResultPano [Resume]" as the second recorded call, after the
        // photo's, opens Unity and closes the album.
        draftDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so any work the click posted runs before the checks.
        ShadowLooper.idleMainLooper();
        next(album, MainActivity.class);
        assertEquals("ResultPano [Resume]", unity.get(1));
        assertTrue(album.isFinishing());
    }

    private static long poolThreads() {
        // Counts live threads whose names start with "pool-", the prefix given by the default
        // thread factory of java.util.concurrent.Executors, to see whether a loader thread is
        // still alive.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    // The grid's image loader: a local image at the size asked for, its task and thread let go.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageLoaderDecodesAtTheSizeAskedAndLetsGo() throws Exception {
        // A 400x200 file asked for at 100x50: the decoded bitmap must come out 100 pixels wide, a
        // quarter of the file's width.
        File file = image(new File(FileUtils.getSubDirectory("outputs"), "big.jpg"), 400, 200);
        // Counted before the load, so the check below tolerates pool threads that other tests left
        // running.
        long threads = poolThreads();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.loadImage(view, file.getPath(), 100, 50);
        // Waits for both the image and the thread count's return to the baseline, since either can
        // come first.
        until(() -> view.getDrawable() != null && poolThreads() == threads);
        assertEquals(100, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertEquals(threads, poolThreads());
        // runningTasks is private and static, hence reflection and get(null); an empty set means
        // the loader dropped its finished task.
        Field tasks = ImageLoader.class.getDeclaredField("runningTasks");
        tasks.setAccessible(true);
        assertTrue(((Set<?>) tasks.get(null)).isEmpty());
    }

    @Test
    public void listsPanoramasChoosesUsesAndDeletes() throws Exception {
        File outputs = FileUtils.getSubDirectory("outputs");
        File pano = image(new File(outputs, "pano.jpg"), 400, 200);
        File cube = image(new File(outputs, "cube_preview.jpg"), 400, 200);
        // One second older than pano, so pano is listed before the cube; the positions clicked
        // below depend on that order.
        cube.setLastModified(pano.lastModified() - 1000);
        // Six faces named with the cube's prefix; they are not listed as items, and deleting the
        // cube must remove them too (cube_f is checked).
        for (String face : new String[]{"b", "d", "f", "l", "r", "u"}) {
            image(new File(outputs, "cube_" + face + ".jpg"), 100, 100);
        }
        // Not an image, so it must not be listed.
        new File(outputs, "notes.txt").createNewFile();
        // The 600x200 gallery image is listed while the 390x200 one is not, so with pano and the
        // cube the grid holds exactly 3 items.
        Uri wide = galleryImage("wide.jpg", 600, 200);
        galleryImage("narrow.jpg", 390, 200);

        AlbumActivity album = openAlbum(new Intent());
        RecyclerView grid = grid(album, R.id.local_pano_recycler);
        assertEquals(3, grid.getAdapter().getItemCount());
        String widePath = ImageUtils.getGalleryPath(album, wide);

        // A long tap enters choose mode, back leaves it, and the album stays.
        View chooseBar = album.findViewById(R.id.album_choose_bar);
        grid.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, chooseBar.getVisibility());
        // Back only leaves choose mode here; the album must stay open.
        album.onBackPressed();
        assertEquals(View.GONE, chooseBar.getVisibility());
        assertFalse(album.isFinishing());

        // Delete the cube panorama (faces too) and the gallery image.
        grid.getChildAt(1).performLongClick();
        grid.getChildAt(2).performClick();
        assertEquals("已选择：2", ((TextView) album.findViewById(R.id.album_choose_bar_text)).getText().toString());
        album.findViewById(R.id.album_choose_bar_del).performClick();
        // Confirming deletes and reloads the list, which ends with the load toast again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        untilLoaded();
        assertFalse(new File(widePath).exists() || cube.exists() || new File(outputs, "cube_f.jpg").exists());
        assertTrue(pano.exists());
        // Laid out again, since the reload replaced the grid's items.
        grid = grid(album, R.id.local_pano_recycler);
        assertEquals(1, grid.getAdapter().getItemCount());

        grid.getChildAt(0).performLongClick();
        // Editing the chosen panorama sends its path to Unity in list form, opens Unity and
        // finishes the album.
        album.findViewById(R.id.album_choose_bar_edit).performClick();
        assertEquals("[ResultPano [" + pano.getPath() + "]]", unity.toString());
        next(album, MainActivity.class);
        assertTrue(album.isFinishing());
    }

    @Test
    public void emptyAlbumDownloadsTheTutorialPanorama() throws Exception {
        // Three bytes suffice: the test checks only that the downloaded file becomes one grid
        // item.
        server.hostFile("static.panoapp.example", "tutorial/tutorial.jpg", new byte[]{1, 2, 3});
        // Built without openAlbum, since here the wait is for the dialog an empty album shows, not
        // for a load toast.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Accepting the dialog starts the tutorial download from the host registered above.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.local_pano_recycler);
        until(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void galleryPanoramasShowWithoutAnOutputsFolder() throws Exception {
        File outputs = FileUtils.getSubDirectory("outputs");
        // The outputs directory is replaced by a plain file of the same name, so no local folder
        // can be listed and only the gallery image remains to show.
        outputs.delete();
        outputs.createNewFile();
        galleryImage("wide.jpg", 600, 200);
        AlbumActivity album = openAlbum(new Intent());
        assertEquals(1, grid(album, R.id.local_pano_recycler).getAdapter().getItemCount());
    }

    /** Opens a preview as a device shows it: laid out at the screen's size and drawn. */
    private static PreviewActivity preview(Intent request) {
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, request).setup().get();
        // Sized from the display metrics so the preview lays out as on the configured screen.
        DisplayMetrics screenSize = preview.getResources().getDisplayMetrics();
        View screen = preview.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(screenSize.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screenSize.heightPixels, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screenSize.widthPixels, screenSize.heightPixels);
        // Drawing onto a throwaway bitmap runs the views' draw code, so a failure while drawing
        // fails the test.
        screen.draw(new Canvas(Bitmap.createBitmap(screenSize.widthPixels, screenSize.heightPixels, Bitmap.Config.ARGB_8888)));
        return preview;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewShowsStepsChecksAndOpensUnity() throws Exception {
        File outputs = FileUtils.getSubDirectory("outputs");
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File pano = image(new File(outputs, "p" + i + ".jpg"), 400, 200);
            // Timestamps one second apart, newest first, so grid positions 0, 1 and 2 hold p0, p1
            // and p2 in the order of paths.
            pano.setLastModified(1000000000000L - i * 1000L);
            paths.add(pano.getPath());
        }
        AlbumActivity album = openAlbum(new Intent());
        grid(album, R.id.local_pano_recycler).getChildAt(0).performClick();
        // Kept to return the preview's result to the album later.
        Intent request = shadowOf(album).getNextStartedActivity();

        PreviewActivity preview = preview(request);
        TextView number = (TextView) preview.findViewById(R.id.preview_num);
        // Opened on the first of three, which has no previous button.
        assertEquals("1/3", number.getText().toString());
        assertEquals(View.GONE, preview.findViewById(R.id.preview_last).getVisibility());
        // Checks p0, steps to the last one, where next is hidden, steps back to p1 and checks it
        // too.
        preview.findViewById(R.id.preview_checkbox).performClick();
        preview.findViewById(R.id.preview_next).performClick();
        preview.findViewById(R.id.preview_next).performClick();
        assertEquals("3/3", number.getText().toString());
        assertEquals(View.GONE, preview.findViewById(R.id.preview_next).getVisibility());
        preview.findViewById(R.id.preview_last).performClick();
        preview.findViewById(R.id.preview_checkbox).performClick();
        preview.onBackPressed();
        // A finishing screen may still be drawn.
        View screen = preview.getWindow().getDecorView();
        // Drawn at its laid-out size to check that the draw code still runs after back.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));

        // Back hands the checked list to the album, which hands it to the next preview.
        shadowOf(album).receiveResult(request, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        // Back returns the checked list but sends nothing to Unity.
        assertEquals("[]", unity.toString());
        grid(album, R.id.local_pano_recycler).getChildAt(2).performClick();
        request = shadowOf(album).getNextStartedActivity();
        // The two checked positions travel to the new preview, opened on the third panorama.
        assertEquals("[0, 1]", request.getSerializableExtra("list").toString());

        preview = preview(request);
        preview.findViewById(R.id.preview_ok).performClick();
        shadowOf(album).receiveResult(request, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        // OK sends every path in grid order as one list, the two carried over and the one on show.
        assertEquals("[ResultPano [" + String.join(", ", paths) + "]]", unity.toString());
        next(album, MainActivity.class);
    }
}
