/*
 * Tests MediaQueryTask against Robolectric's MediaStore: one image row is inserted, the task runs,
 * and its callback's URI and id lists are recorded as a string. Each run waits at most 5 seconds
 * for the task. Then the main looper is idled so that any callback posted to it has run before the
 * check.
 */
package com.gardavio.unitylib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaQueryTaskTest {

    /**
     * Each callback appends one entry, so the list also shows how many times the callback fired.
     */
    private final List<String> results = new ArrayList<>();
    private long id;

    /** A task over the MediaStore with one image in it. */
    private MediaQueryTask taskOverOneImage() {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "a.jpg");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The insert returns a content URI whose last segment is the new row id, which is kept to
        // build the expected result.
        id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image));
        MediaQueryTask task = new MediaQueryTask(RuntimeEnvironment.getApplication());
        task.setListener(new MediaQueryTask.UriListCallback() {
            @Override
            public void onQueryDone(ArrayList<Uri> uriList, ArrayList<Long> originIds) {
                results.add(uriList + " " + originIds);
            }
        });
        return task;
    }

    @Test
    public void reportsEachImageAsContentUriAndId() throws Exception {
        taskOverOneImage().execute().get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        // The expected entry is a one-item URI list, the images URI plus a slash and the id,
        // followed by a one-item id list.
        assertEquals("[[" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id + "] [" + id + "]]",
                results.toString());
    }

    @Test
    public void reportsNothingOnceCancelled() throws Exception {
        MediaQueryTask task = taskOverOneImage();
        // The flag is set before execute. The run must still finish within the time limit, yet it
        // must report nothing.
        task.setCancelled(true);
        task.execute().get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(results.isEmpty());
    }
}
