package com.gardavio.unitylib.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.gardavio.unitylib.unity.WepanoProxy;
import com.gardavio.xlib.util.Logger;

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
        GLES20.glGenTextures(count, textures, 0);
        Bitmap tile = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);
        for (int i = 0; i < count; i++) {
            tile.eraseColor(0);
            canvas.drawBitmap(bitmap, paddingX - i % across * tileWidth, paddingY - i / across * tileHeight, null);
            upload(textures[i], tile);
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
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        upload(texture[0], bitmap);
        WepanoProxy.enqueueInvoke(WepanoProxy.invokeData.resultThumbnail(imgPath, texture[0], true, bitmap.getWidth(), bitmap.getHeight()));
        bitmap.recycle();
    }

    private static void upload(int texture, Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }
}
