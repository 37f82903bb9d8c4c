/*
 * Draws from one shared Random; nextInt throws IllegalArgumentException when bound is zero or
 * negative.
 */
package com.gardavio.xlib.util;

import java.util.Random;

public class RandomUtil {
    private static final Random random = new Random();

    /**
     * A number from 0 to bound - 1.
     */
    public static int nextInt(int bound) {
        return random.nextInt(bound);
    }
}
