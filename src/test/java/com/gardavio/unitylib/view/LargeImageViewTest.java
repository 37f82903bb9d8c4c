/*
 * Checks that LargeImageView shows a view-sized window of a wide image, pans it as a finger moves
 * across, stops at either edge, and draws nothing for a file that holds no image. The colour at
 * the centre of a full render shows which part of the image is visible.
 */
package com.gardavio.unitylib.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LargeImageViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pansTheVisibleRegionAndStopsAtTheEnds() throws Exception {
        // 4000 x 500: red on the left quarter, blue on the right quarter.
        Bitmap image = Bitmap.createBitmap(4000, 500, Bitmap.Config.ARGB_8888);
        Canvas painter = new Canvas(image);
        // Green everywhere first, then red clipped to the left 1000 columns.
        painter.drawColor(Color.GREEN);
        painter.clipRect(0, 0, 1000, 500);
        painter.drawColor(Color.RED);
        // A fresh canvas drops the left clip, which would otherwise also limit the blue fill; blue
        // lands on columns 3000 to 3999.
        painter = new Canvas(image);
        painter.clipRect(3000, 0, 4000, 500);
        painter.drawColor(Color.BLUE);
        File file = folder.newFile("wide.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        LargeImageView view = new LargeImageView(RuntimeEnvironment.getApplication(), null);
        List<int[]> moves = new ArrayList<>();
        // Records each reported x offset together with its maximum.
        view.setOnMoveListener((x, maxX) -> moves.add(new int[]{x, maxX}));
        view.setPath(file.getPath());
        // At 1000 x 500 the view starts on the left quarter, so its centre is red.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 500);
        assertEquals(Color.RED, centreColour(view));

        // A 10 px move, then a 100 px move, both leftwards; the first report must be x 330 out of
        // 4000.
        touch(view, MotionEvent.ACTION_DOWN, 500);
        touch(view, MotionEvent.ACTION_MOVE, 490);
        touch(view, MotionEvent.ACTION_MOVE, 390);
        assertEquals(330, moves.get(0)[0]);
        assertEquals(4000, moves.get(0)[1]);

        // A jump far past the left edge pans to the right end and stops there, so the centre is
        // blue rather than past the image.
        touch(view, MotionEvent.ACTION_MOVE, -2000);
        assertEquals(Color.BLUE, centreColour(view));

        // A jump back to the right stops at the left end, so the centre is red again.
        touch(view, MotionEvent.ACTION_MOVE, 2000);
        assertEquals(Color.RED, centreColour(view));
    }

    @Test
    public void aFileThatIsNoImageDrawsNothing() throws Exception {
        LargeImageView view = new LargeImageView(RuntimeEnvironment.getApplication(), null);
        // A zero-length file with a .png name.
        view.setPath(folder.newFile("empty.png").getPath());
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 500);
        // Nothing drawn leaves the pixel at 0x00000000, which the alpha bits set in centreColour
        // turn into opaque black.
        assertEquals(Color.BLACK, centreColour(view));
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // y 250 is the vertical middle, and only x changes between events; onTouchEvent is called
        // directly, skipping dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 250, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    private static int centreColour(View view) {
        Bitmap shown = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // Setting the alpha bits compares colours as opaque whatever alpha the draw left, so a
        // transparent pixel becomes Color.BLACK.
        return shown.getPixel(500, 250) | 0xFF000000;
    }
}
