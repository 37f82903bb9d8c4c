/*
 * Declares the three callbacks that queued native results are delivered through: a method name
 * with string data, four texture ids, and a thumbnail texture.
 */
package com.gardavio.unitylib.unity;

/**
 * Unity调用
 */
public interface WepanoHandler {
    void Invoke(String method, String data);

    void ResultTextures(int texture1, int texture2, int texture3, int texture4, boolean verticalFlip, int imageWidth, int imageHeight, int paddingLeft, int paddingTop);

    void ResultThumbnail(String thumbnailPath, int textureId, boolean verticalFlip, int imageWidth, int imageHeight);
}
