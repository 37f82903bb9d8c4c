package com.meldavex.wepano.stitch;

import com.milelin.storage.WepanoDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileHelper {

    /** The session's own folder, wepano/sessions/name, made if missing. */
    public static File getSessionDir(String name) {
        File dir = new File(WepanoDirs.getExternalDir(), "sessions/" + name);
        dir.mkdirs();
        return dir;
    }

    /** wepano/outputs, where the album lists the panoramas; made if missing. */
    public static File getOutputDir() {
        File dir = new File(WepanoDirs.getExternalDir(), "outputs");
        dir.mkdirs();
        return dir;
    }

    public static String pathOf(File dir, String name) {
        return new File(dir, name).getAbsolutePath();
    }

    /** Writes the text as UTF-8; a failure is only logged. */
    public static void writeText(File file, String text) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
