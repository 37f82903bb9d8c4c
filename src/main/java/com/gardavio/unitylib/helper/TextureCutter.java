package com.gardavio.unitylib.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.gardavio.unitylib.unity.WepanoProxy;
import com.gardavio.xlib.util.Logger;
import com.meldavex.wepano.ble.TextureLoader;

/**
 * Turns images into GL textures in the caller's GL context (Unity's) and tells Unity their ids.
 * Bitmaps go in top row first, so Unity is told to flip them.
 */
public class TextureCutter {

    /**
     * Cuts the panorama (decoded from the path when no bitmap is given) into count equal tiles, a
     * grid as near square as count allows, row by row from the top left. Where the size does not
     * divide, the grid is padded on the left and top. Unity gets the tiles' textures, the
     * panorama's width and height in pixels and the padding.
     */
    public static void cutImage(Context context, String imgPath, int count, Bitmap bitmap) {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(imgPath);
        }
        if (bitmap == null) {
            Logger.error("无法读取全景 " + imgPath);
            return;
        }
        int across = (int) Math.round(Math.sqrt(count));
        int down = count / across;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int tileWidth = (width + across - 1) / across;
        int tileHeight = (height + down - 1) / down;
        int paddingX = tileWidth * across - width;
        int paddingY = tileHeight * down - height;

        int[] textures = new int[count];
        Bitmap tile = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);
        for (int i = 0; i < count; i++) {
            tile.eraseColor(0);
            canvas.drawBitmap(bitmap, paddingX - i % across * tileWidth, paddingY - i / across * tileHeight, null);
            textures[i] = TextureLoader.bindBitmapTexture(tile);
        }
        tile.recycle();
        bitmap.recycle();
        WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.createCutter(textures, true, width, height, paddingX, paddingY));
    }

    /**
     * One texture of the thumbnail; Unity gets it with the image's path and size.
     */
    public static void createThumbnail(String imgPath, Bitmap bitmap) {
        if (bitmap == null) {
            Logger.error("无法读取缩略图 " + imgPath);
            return;
        }
        int texture = TextureLoader.bindBitmapTexture(bitmap);
        WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.resultThumbnail(imgPath, texture, true, bitmap.getWidth(), bitmap.getHeight()));
        bitmap.recycle();
    }
}
