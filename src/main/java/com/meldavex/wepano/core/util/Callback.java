/*
 * Single-method consumer that receives one value of type T.
 */
package com.meldavex.wepano.core.util;

public interface Callback<T> {
    void accept(T t);
}
