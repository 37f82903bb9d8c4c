/*
 * Loads an image into a View from a network address or a local path, and serves repeat requests
 * from the shared BitmapCache. On a cache hit the image is applied at once. On a miss an AsyncTask
 * either downloads and decodes the file (network) or decodes it through ImageDecodeTask (local),
 * then caches the result under the url and applies it. The view's tag is set to the url first, so
 * a result that arrives after the view was asked for another url is dropped. Started tasks are
 * kept in runningTasks so cancelAll can reach them.
 */
package com.gardavio.unitylib.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.gardavio.unitylib.helper.AppInstallChecker;
import com.gardavio.unitylib.helper.Config;
import com.gardavio.unitylib.helper.FileUtils;
import com.gardavio.unitylib.helper.HttpUtil;
import com.gardavio.unitylib.helper.ImageUtils;
import com.gardavio.unitylib.task.ImageDecodeTask;
import com.gardavio.xlib.util.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader {

    private static int TYPE_NETWORK = 1;
    private static int TYPE_LOCAL = 2;
    /**
     * Holds tasks that have started and not yet finished; network tasks remove themselves in
     * deliverBitmap and local ones in onPostExecute.
     */
    private static Set<AsyncTask> runningTasks = new HashSet<>();

    /**
     * Any url beginning with "http", which includes https, counts as network; everything else,
     * such as a file path, is local.
     */
    private static int getSourceType(String url) {
        if (url.startsWith("http")) {
            return TYPE_NETWORK;
        }
        return TYPE_LOCAL;
    }

    public static void loadImage(View imageView, String url) {
        // Width defaults to the stored "deviceWidth" config value and height to 0.
        loadImage(imageView, url, Config.getInstance().getInt("deviceWidth"), 0);
    }

    public static void loadImage(View imageView, String url, int width, int height) {
        loadImage(imageView, url, width, height, false);
    }

    public static void loadImage(final View imageView, final String url,
                                 final int width, final int height,
                                 boolean fullPath) {
        // Tagging before the cache check means an older load still running for this view will see
        // a different tag and will not overwrite the newer image.
        imageView.setTag(url);
        final BitmapCache cache = BitmapCache.getInstance();
        Bitmap bitmap = cache.get(url);
        if (bitmap == null) {
            if (getSourceType(url) == TYPE_NETWORK) {
                AsyncTask<String, Void, Bitmap> loader = new AsyncTask<String, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(String... params) {
                        return decodeBitmap(params);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        deliverBitmap(bitmap);
                    }

                    // The file goes in the "cache" subdirectory, named by
                    // AppInstallChecker.toFileName from the url. It is decoded at the width and
                    // height asked for.
                    protected Bitmap decodeBitmap(String... params) {
                        String imageUrl = params[0];
                        File imageFile = new File(FileUtils.getSubDirectory("cache"),
                                AppInstallChecker.toFileName(imageUrl));
                        HttpUtil.download(imageUrl, imageFile.toString());
                        return ImageUtils.loadScaledBitmap(imageFile.toString(),
                                width, height);
                    }

                    // Reached through onPostExecute. A null bitmap from a failed download or
                    // decode is passed to cache.put, which ignores it, and to
                    // setBitmapIfTagMatches, which also ignores it.
                    protected void deliverBitmap(Bitmap bitmap) {
                        cache.put(url, bitmap);
                        setBitmapIfTagMatches(imageView, bitmap, url);
                        runningTasks.remove(this);
                    }
                };

                runningTasks.add(loader);
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else if (getSourceType(url) == TYPE_LOCAL) {
                ImageDecodeTask task = new ImageDecodeTask(new ImageDecodeTask.BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        cache.put(url, bitmap);
                        setBitmapIfTagMatches(imageView, bitmap, url);
                    }
                }) {
                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        runningTasks.remove(this);
                    }
                };

                // A new pool is made for each local load; with an unbounded LinkedBlockingQueue a
                // ThreadPoolExecutor never grows past its core size, so the task runs on its
                // single thread.
                ThreadPoolExecutor decodePool = new ThreadPoolExecutor(
                        1, 30,
                        0, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>());
                // Width and height travel as decimal strings, e.g. 720 and 0 become "720" and "0";
                // fullPath adds a fourth argument "true".
                if (fullPath) {
                    task.executeOnExecutor(decodePool, url, "" + width, "" + height, "true");
                } else {
                    task.executeOnExecutor(decodePool, url, "" + width, "" + height);
                }
                // The pool's one thread ends once the task has run.
                decodePool.shutdown();
                runningTasks.add(task);
            }
        } else {
            setBitmapIfTagMatches(imageView, bitmap, url);
        }
    }

    /**
     * Cancelled network loads skip onPostExecute, so their bitmaps are neither cached nor shown.
     * The cancelled tasks are let go.
     */
    public static void cancelAll() {
        for (AsyncTask task: runningTasks) {
            task.cancel(true);
        }
        // Clearing right after cancel means any task that still reaches onPostExecute removes
        // itself from an empty set, which has no effect.
        runningTasks.clear();
    }

    /**
     * The tag check passes when the tag equals url, or when the tag is null or not a String. For
     * example, a view tagged with url B ignores a late result for url A.
     */
    private static void setBitmapIfTagMatches(View imageView, Bitmap bitmap, String url) {
        if (imageView != null && (bitmap != null)) {
            if (!bitmap.isRecycled()) {
                Object tag = imageView.getTag();
                boolean matches = true;
                if ((tag != null) && ((tag instanceof String))) {
                    matches = ((String) tag).equals(url);
                }
                if (matches) {
                    if (imageView instanceof ImageView) {
                        ImageView iv = (ImageView) imageView;
                        // Recycles the view's drawing-cache bitmap, if there is one and it is
                        // still live, before showing the new image.
                        if ((iv.getDrawingCache() != null) &&
                                (!iv.getDrawingCache().isRecycled())) {
                            iv.getDrawingCache().recycle();
                        }
                        iv.setImageBitmap(bitmap);
                    } else {
                        // Views that are not ImageViews get the bitmap as their background
                        // instead.
                        imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                }
            } else {
                Logger.log("bitmap已经被回收");
            }
        }
    }

    /**
     * Recycles every cached bitmap that is still reachable, empties the cache, then asks the VM
     * for a collection; System.gc() is only a hint.
     */
    public static void clearMemoryCache() {
        BitmapCache.getInstance().clear();
        System.gc();
    }

}
