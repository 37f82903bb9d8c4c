package com.gardavio.unitylib.helper;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.gardavio.unitylib.model.PanoInfo;
import com.gardavio.unitylib.unity.WepanoInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image files: scaled decoding, file paths behind gallery and picker Uris, and JPEG compression.
 */
public class ImageUtils {

    /**
     * Decodes the file sampled down by powers of two while it stays at least width by height; a
     * size of 0 sets no bound on that side. Null when the file is no image.
     */
    public static Bitmap loadScaledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while ((width > 0 || height > 0)
                && options.outWidth / (sample * 2) >= width
                && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The file of an image in the MediaStore, by its id.
     */
    public static String getPathFromId(Context context, long id) {
        return getGalleryPath(context,
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
    }

    /**
     * Path, name, size and date of the MediaStore image with the PanoInfo's original id.
     */
    public static void fillPanoInfo(Context context, PanoInfo panoInfo) {
        String path = getPathFromId(context, panoInfo.getOrigId());
        if (path == null) {
            return;
        }
        panoInfo.setPath(path);
        panoInfo.setFileName(new File(path).getName());
        panoInfo.setSize(FileUtils.getFileSize(path));
        panoInfo.setCreateDate(AppInstallChecker.getFileDate(path));
    }

    /**
     * The file behind a content Uri (its _data column); null when there is none.
     */
    public static String getGalleryPath(Context context, Uri uri) {
        return queryData(context, uri, null, null);
    }

    /**
     * The file behind any Uri a picker returns: a document of external storage, downloads or
     * media (Android 4.4 and later), other content, or a file Uri.
     */
    public static String getPath(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            String[] parts = id.split(":");
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                return "primary".equalsIgnoreCase(parts[0])
                        ? Environment.getExternalStorageDirectory() + "/" + parts[1] : null;
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                return queryData(context, ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)), null, null);
            } else if ("com.android.providers.media.documents".equals(authority)) {
                Uri table = "image".equals(parts[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(parts[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                return queryData(context, table, "_id=?", new String[]{parts[1]});
            }
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return getGalleryPath(context, uri);
    }

    /**
     * Saves the image at sourcePath as a JPEG of the given quality (0 to 100) named targetName, in
     * the source's folder unless targetName is a full path, and reports the outcome to Unity
     * (WepanoInterface.onCompressImageEnd). False when either file fails.
     */
    public static boolean compressImage(String sourcePath, String targetName, int quality) {
        File target = new File(targetName).isAbsolute()
                ? new File(targetName) : new File(new File(sourcePath).getParentFile(), targetName);
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
        boolean succeeded = false;
        if (bitmap != null) {
            try (FileOutputStream out = new FileOutputStream(target)) {
                succeeded = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        WepanoInterface.onCompressImageEnd(sourcePath, target.getPath(), succeeded, target.length(),
                bitmap == null ? 0 : bitmap.getWidth(), bitmap == null ? 0 : bitmap.getHeight());
        return succeeded;
    }

    private static String queryData(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, args, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
