/*
 * Checks that the cube scan lists only the cube whose six faces are all PNG files. The entry is
 * named by the cube's file prefix, and both its id and its thumbnail point at its front-face file.
 */
package com.gardavio.unitylib.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.unitylib.model.ProjectInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MinecraftScanTaskTest {

    @Test
    public void listsEachCubeWithAllSixFacesByItsFrontFace() throws Exception {
        File dir = new File(FileUtils.getSubDirectory("games"), "minecraft");
        dir.mkdirs();
        // Gives "mc1" six PNG faces and "mc2" six JPEG faces, while "mc3" and "mc4" below get one
        // face each; the single expected entry shows that JPEG cubes and incomplete cubes are both
        // left out.
        for (String face : new String[]{"f", "b", "l", "r", "u", "d"}) {
            new File(dir, "mc1_" + face + ".png").createNewFile();
            new File(dir, "mc2_" + face + ".jpg").createNewFile();
        }
        new File(dir, "mc3_f.png").createNewFile();
        new File(dir, "mc4_b.png").createNewFile();

        final List<ProjectInfo> found = new ArrayList<>();
        new MinecraftScanTask(RuntimeEnvironment.getApplication(), new MinecraftScanTask.ListCallback() {
            @Override
            public void onListReady(List<ProjectInfo> info) {
                found.addAll(info);
            }
        }).execute().get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, found.size());
        assertEquals("mc1", found.get(0).getName());
        assertEquals(new File(dir, "mc1_f.png").getPath(), found.get(0).getId());
        assertEquals(found.get(0).getId(), found.get(0).getThumbnail());
    }
}
