package com.gardavio.unitylib.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.milelin.storage.WepanoDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folders under external storage (wepano/), and file chores.
 */
public class FileUtils {

    /**
     * wepano/ and the folders the screens list or write to.
     */
    public static void createAppDirectories() {
        for (String name : new String[]{"outputs", "cache", "games/minecraft", "audio", "video"}) {
            getSubDirectory(name);
        }
    }

    public static File getWepanoDirectory() {
        return WepanoDirs.getExternalDir();
    }

    /**
     * The named folder under wepano/, made if missing.
     */
    public static File getSubDirectory(String name) {
        File dir = new File(getWepanoDirectory(), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Where DownloadService saves the file of this url: the last path segment, ".ap_" read as
     * ".apk", in the app's download folder. "" without external storage.
     */
    public static String getDownloadPath(Context context, Uri uri) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            return "";
        }
        return new File(dir, uri.getLastPathSegment().replace("ap_", "apk")).getPath();
    }

    /**
     * Copies the stream into the file and closes both.
     */
    public static void copyStream(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Bytes in the file; 0 when it is missing.
     */
    public static long getFileSize(String path) {
        return new File(path).length();
    }

    /**
     * Opens the system installer on the apk, through the app's FileProvider from Android 7.
     */
    public static void installApk(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Asks the media scanner to add, update or drop the file in the gallery.
     */
    public static void scanMediaFile(Context context, File file) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }
}
