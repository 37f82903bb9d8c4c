/*
 * Robolectric test with native graphics that checks TextureCutter's output through a WepanoHandler
 * registered on WepanoProxy. A 101 by 50 PNG is cut into four textures, and a 64 by 32 bitmap
 * becomes a thumbnail texture. The handler's callbacks collect what is reported. The handler is
 * cleared after each test so it does not carry over into other tests.
 */
package com.gardavio.unitylib.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import com.gardavio.unitylib.unity.WepanoHandler;
import com.gardavio.unitylib.unity.WepanoProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureCutterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearHandler() {
        WepanoProxy.clearHandler();
    }

    @Test
    public void panoramaBecomesFourPaddedTilesAndThumbnailOneTexture() throws Exception {
        File file = folder.newFile("pano.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The width is odd, so the image cannot split evenly into two columns.
            Bitmap.createBitmap(101, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final List<int[]> textures = new ArrayList<>();
        final List<Object[]> thumbnails = new ArrayList<>();
        // The callbacks only append to lists, and the test reads the first entry of each.
        WepanoProxy.setHandler(new WepanoHandler() {
            @Override
            public void Invoke(String method, String data) {
            }

            @Override
            public void ResultTextures(int t1, int t2, int t3, int t4, boolean flip, int width, int height, int left, int top) {
                textures.add(new int[]{t1, t2, t3, t4, flip ? 1 : 0, width, height, left, top});
            }

            @Override
            public void ResultThumbnail(String path, int texture, boolean flip, int width, int height) {
                thumbnails.add(new Object[]{path, texture, flip, width, height});
            }
        });

        TextureCutter.cutImage(RuntimeEnvironment.getApplication(), file.getPath(), 4, null);
        // 101 x 50 in a 2 x 2 grid of 51 x 25 tiles: one column of padding on the left.
        int[] result = textures.get(0);
        // All four texture ids must differ, so each tile got its own texture.
        assertEquals(4, new HashSet<>(Arrays.asList(result[0], result[1], result[2], result[3])).size());
        // The remaining values read flip 1, the full 101 by 50 size, left 1 and top 0. Two tiles
        // of 51 cover 102 columns, one more than 101; two rows of 25 cover exactly 50.
        assertArrayEquals(new int[]{1, 101, 50, 1, 0}, Arrays.copyOfRange(result, 4, 9));

        // The thumbnail is made from the bitmap passed in; the path only identifies it in the
        // callback.
        TextureCutter.createThumbnail(file.getPath(), Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        Object[] thumbnail = thumbnails.get(0);
        assertEquals(file.getPath(), thumbnail[0]);
        // The texture id must be nonzero, and the thumbnail reports flip true with the bitmap's
        // own 64 by 32 size.
        assertNotEquals(0, thumbnail[1]);
        assertArrayEquals(new Object[]{true, 64, 32}, Arrays.copyOfRange(thumbnail, 2, 5));
    }
}
