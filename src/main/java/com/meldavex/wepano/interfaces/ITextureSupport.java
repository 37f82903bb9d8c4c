/*
 * Loads panoramas, thumbnails and keyed textures from file paths, each returning an int, plus one
 * call taking a token and texture.
 */
package com.meldavex.wepano.interfaces;

public interface ITextureSupport {

    int loadPanorama(String path, int reqWidth, int reqHeight);

    int loadThumbnail(String path, int reqWidth, int reqHeight);

    int loadTexture(String path, int version, String key);

    boolean complyWeibo(String token, String uid, float amount, int tex, int cw, int ch);

}
