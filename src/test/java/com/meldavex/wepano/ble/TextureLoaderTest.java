/*
 * Checks the texture support interface under Robolectric with no GL context. A GLUtils shadow
 * records the size and top-left pixel of each bitmap uploaded, so the test can see how images were
 * scaled, cropped and tiled. The test writes a 3000x1000 PNG of red, green and blue thirds, loads
 * it as a panorama, as a thumbnail and as tiles, and compares the recorded uploads with what the
 * callback reports.
 */
package com.meldavex.wepano.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLUtils;
import android.os.Looper;

import com.meldavex.wepano.interfaces.ITextureSupport;
import com.meldavex.wepano.interfaces.InterfaceEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Unity's scene loads textures. GL has no context here: Robolectric hands out texture ids and
 * the shadow below keeps what each texture would be given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TextureLoaderTest.TextureImages.class)
public class TextureLoaderTest {

    /** The size and top-left colour of each bitmap given to a texture. */
    @Implements(GLUtils.class)
    public static class TextureImages {
        /**
         * Static, so it gathers uploads across calls and is cleared by the test between phases.
         */
        static final List<String> images = new ArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // The pixel is ARGB in hex, e.g. ffff0000 for opaque red.
            images.add(bitmap.getWidth() + "x" + bitmap.getHeight() + " " + Integer.toHexString(bitmap.getPixel(0, 0)));
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsTexturesAndReportsTheTiles() throws Exception {
        // 3000 x 1000: red, green and blue thirds.
        Bitmap image = Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888);
        int[] thirds = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            Canvas canvas = new Canvas(image);
            // The clip limits each drawColor to its own 1000-pixel third.
            canvas.clipRect(i * 1000, 0, i * 1000 + 1000, 1000);
            canvas.drawColor(thirds[i]);
        }
        File file = folder.newFile("pano.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> done = new ArrayList<>();
        // Each report is recorded as the version, the tile count, and the tile widths and heights.
        ITextureSupport textures = InterfaceEntry.getTextureSupport((version, result) -> done.add(version + " "
                + result.textureIds.length + " " + Arrays.toString(result.widths) + " " + Arrays.toString(result.heights)),
                Robolectric.buildActivity(Activity.class).setup().get());

        // The panorama is stretched to the asked size, the thumbnail cut from its middle.
        int panorama = textures.loadPanorama(file.getPath(), 1024, 512);
        int thumbnail = textures.loadThumbnail(file.getPath(), 256, 256);
        assertNotEquals(panorama, thumbnail);
        // The stretched panorama starts with the red third. The centre square of the image spans x
        // 1000 to 2000, all of it green, so the thumbnail's corner is green.
        assertEquals(Arrays.asList("1024x512 ffff0000", "256x256 ff00ff00"), TextureImages.images);

        TextureImages.images.clear();
        // loadTexture returns the tile count, 2 here, before the tiles are reported.
        assertEquals(2, textures.loadTexture(file.getPath(), 7, "pano"));
        // Waits up to 500 rounds of 10 ms for the report, idling the main looper each time.
        for (int i = 0; i < 500 && done.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The 3000-pixel width splits into tiles of 2048 and 952 pixels (2048 + 952 = 3000), each
        // the full 1000 pixels high.
        assertEquals(Arrays.asList("7 2 [2048, 952] [1000, 1000]"), done);
        // The second tile starts at x = 2048, inside the blue third (2000 to 3000).
        assertEquals(Arrays.asList("2048x1000 ffff0000", "952x1000 ff0000ff"), TextureImages.images);
        // A file that does not exist gives 0 tiles.
        assertEquals(0, textures.loadTexture(new File(folder.getRoot(), "missing.jpg").getPath(), 8, "pano"));
    }
}
