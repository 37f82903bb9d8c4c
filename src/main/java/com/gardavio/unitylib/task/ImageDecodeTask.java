package com.gardavio.unitylib.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.gardavio.unitylib.helper.ImageUtils;

/**
 * Decodes a local image at a size off the main thread. Arguments: path, width, height (as text).
 * While disabled is set, nothing is decoded or delivered.
 */
public class ImageDecodeTask extends AsyncTask<String, Void, Bitmap> {
    public static boolean disabled = false;

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    private final BitmapCallback callback;

    public ImageDecodeTask(BitmapCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        if (disabled) {
            return null;
        }
        return ImageUtils.loadScaledBitmap(params[0], Integer.parseInt(params[1]), Integer.parseInt(params[2]));
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && !disabled) {
            callback.onBitmapReady(bitmap);
        }
    }
}
