package com.sybelix.ble.log;

/**
 * Byte arrays to and from their boxed form, for streams of single bytes.
 */
public class ByteUtils {

    public static Byte[] box(byte[] bytes) {
        Byte[] boxed = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            boxed[i] = bytes[i];
        }
        return boxed;
    }

    public static byte[] unbox(Byte[] bytes) {
        byte[] unboxed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            unboxed[i] = bytes[i];
        }
        return unboxed;
    }
}
