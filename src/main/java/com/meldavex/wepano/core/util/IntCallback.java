/*
 * Consumer for a primitive int, so the value is never boxed.
 */
package com.meldavex.wepano.core.util;

public interface IntCallback {
    void accept(int value);
}
