package com.meldavex.wepano.ble;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;

import com.meldavex.wepano.interfaces.ITextureSupport;
import com.meldavex.wepano.interfaces.TextureCallbacks;
import com.meldavex.wepano.interfaces.TexturesWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images into GL textures for Unity. Textures are made on the thread that made this loader,
 * the one that holds Unity's GL context.
 */
public class TextureLoader implements ITextureSupport {
    /** The largest side of one texture of loadTexture. */
    private static final int TILE = 2048;

    private final TextureCallbacks callbacks;
    private final Handler handler = new Handler();
    private final Map<String, int[]> loaded = new HashMap<>();

    public TextureLoader(TextureCallbacks callbacks, Activity activity) {
        this.callbacks = callbacks;
    }

    /** The image scaled to reqWidth x reqHeight, as a texture; 0 if it can't be read. */
    @Override
    public int loadPanorama(String path, int reqWidth, int reqHeight) {
        Bitmap image = decode(path, reqWidth, reqHeight);
        if (image == null) return 0;
        return bindScaled(image, 0, 0, image.getWidth(), image.getHeight(), reqWidth, reqHeight);
    }

    /** The middle of the image in the shape of reqWidth x reqHeight, at that size; 0 if unread. */
    @Override
    public int loadThumbnail(String path, int reqWidth, int reqHeight) {
        Bitmap image = decode(path, reqWidth, reqHeight);
        if (image == null) return 0;
        int w = image.getWidth(), h = image.getHeight();
        int cropW = Math.min(w, h * reqWidth / reqHeight), cropH = Math.min(h, w * reqHeight / reqWidth);
        return bindScaled(image, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH, reqWidth, reqHeight);
    }

    /**
     * Loads the image in the background as textures of at most TILE pixels a side, row by row,
     * and reports them to onTextureDone with the version. The textures loaded before under the
     * same key are deleted. Returns the number of textures, 0 if the image can't be read.
     */
    @Override
    public int loadTexture(final String path, final int version, final String key) {
        final BitmapRegionDecoder decoder;
        try {
            decoder = BitmapRegionDecoder.newInstance(path, false);
        } catch (IOException e) {
            return 0;
        }
        final int columns = (decoder.getWidth() + TILE - 1) / TILE, rows = (decoder.getHeight() + TILE - 1) / TILE;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap[] tiles = new Bitmap[columns * rows];
                for (int i = 0; i < tiles.length; i++) {
                    int left = i % columns * TILE, top = i / columns * TILE;
                    tiles[i] = decoder.decodeRegion(new Rect(left, top, Math.min(left + TILE, decoder.getWidth()),
                            Math.min(top + TILE, decoder.getHeight())), null);
                }
                decoder.recycle();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int[] ids = new int[tiles.length], widths = new int[tiles.length], heights = new int[tiles.length];
                        for (int i = 0; i < tiles.length; i++) {
                            ids[i] = bindBitmapTexture(tiles[i]);
                            widths[i] = tiles[i].getWidth();
                            heights[i] = tiles[i].getHeight();
                            tiles[i].recycle();
                        }
                        int[] old = loaded.put(key, ids);
                        if (old != null) GLES20.glDeleteTextures(old.length, old, 0);
                        callbacks.onTextureDone(version, new TexturesWrapper(ids, widths, heights));
                    }
                });
            }
        }).start();
        return columns * rows;
    }

    /** Posting to Weibo is not offered: nothing is sent and false is returned. */
    @Override
    public boolean complyWeibo(String token, String uid, float amount, int tex, int cw, int ch) {
        return false;
    }

    /** Decodes the image no smaller than reqWidth x reqHeight, by powers of two. */
    private static Bitmap decode(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    private static int bindScaled(Bitmap image, int x, int y, int w, int h, int width, int height) {
        Bitmap part = Bitmap.createBitmap(image, x, y, w, h);
        Bitmap scaled = Bitmap.createScaledBitmap(part, width, height, true);
        int id = bindBitmapTexture(scaled);
        image.recycle();
        part.recycle();
        scaled.recycle();
        return id;
    }

    /** Makes a texture of the bitmap in the current GL context and returns its id. */
    public static int bindBitmapTexture(Bitmap bitmap) {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return id[0];
    }

    /** Writes the bitmap to the file as a JPEG of quality 85; a failure is only logged. */
    public static void saveJpeg(File file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
