package com.umeng.update.util;

import android.util.Log;

import io.sigpipe.jbsdiff.Patch;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for Umeng's delta update library: bspatch is handed on to jbsdiff, a Java bsdiff, so
 * it needs no native library.
 */
public class DeltaUpdate {
    /** Whether bspatch can run: the Java bsdiff is always there. */
    public static boolean a = true;

    /**
     * Applies the bsdiff patch to oldPath and writes newPath. Returns 0 on success, else 1 and
     * newPath is not written.
     */
    public static int bspatch(String oldPath, String newPath, String patchPath) {
        ByteArrayOutputStream patched = new ByteArrayOutputStream();
        try {
            Patch.patch(read(oldPath), read(patchPath), patched);
            try (FileOutputStream out = new FileOutputStream(newPath)) {
                patched.writeTo(out);
            }
            return 0;
        } catch (Exception e) {
            Log.e("DeltaUpdate", "bspatch failed", e);
            return 1;
        }
    }

    private static byte[] read(String path) throws IOException {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return bytes;
    }
}
