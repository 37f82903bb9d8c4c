/*
 * Process-wide map from a string key to a weak reference to a Bitmap, created lazily by
 * getInstance. Entries do not keep their bitmaps alive, so a bitmap can be collected while its key
 * is still in the map; clear recycles every bitmap that is still reachable and then starts a new
 * map.
 */
package com.gardavio.unitylib.cache;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache {

    private static BitmapCache instance;

    private Map<String, WeakReference<Bitmap>> cache;

    private BitmapCache() {
        cache = new HashMap<>();
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) return;
        cache.put(key, new WeakReference<>(bitmap));
    }

    /**
     * A null key, an unknown key and a collected bitmap all give null, and the last two also
     * remove the key.
     */
    public Bitmap get(String key) {
        if (key == null) return null;
        WeakReference<Bitmap> ref = cache.get(key);
        if (ref != null) {
            Bitmap bitmap = ref.get();
            if (bitmap == null) {
                cache.remove(key);
            }
            return bitmap;
        }
        cache.remove(key);
        return null;
    }

    public void clear() {
        for (Map.Entry<String, WeakReference<Bitmap>> entry: cache.entrySet()) {
            Bitmap bitmap = entry.getValue().get();
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        this.cache = new HashMap<>();
    }
}
