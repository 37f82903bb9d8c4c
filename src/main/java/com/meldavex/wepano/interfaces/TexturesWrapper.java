/*
 * Holds three int arrays, texture ids, widths and heights, stored as given without copying.
 */
package com.meldavex.wepano.interfaces;

public class TexturesWrapper {

    public int[] textureIds;

    public int[] widths;

    public int[] heights;

    public TexturesWrapper(int[] textureIds, int[] widths, int[] heights) {
        this.textureIds = textureIds;
        this.widths = widths;
        this.heights = heights;
    }

}
