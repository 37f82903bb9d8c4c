/*
 * Receives a finished texture batch tagged with an integer version.
 */
package com.meldavex.wepano.interfaces;

public interface TextureCallbacks {

    void onTextureDone(int version, TexturesWrapper result);

}
