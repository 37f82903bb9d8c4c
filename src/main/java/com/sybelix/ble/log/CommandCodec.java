package com.sybelix.ble.log;

import android.util.Pair;

import com.c.ble.BleStatus;
import com.c.ble.ModeCatalog;

import java.util.Arrays;

/**
 * The stabilizer's frames, all big-endian. A status frame (a command written and its reply on the
 * status characteristic) is 7 bytes: version, code (2 bytes, one of ModeCatalog.ModeCodes), param
 * (2 bytes) and a check (2 bytes, the sum of the five bytes before it). Two commands written at
 * once are two status frames in a row. A data frame, pushed on the data characteristic, is 4
 * bytes: code and param. A frame of another length or with a wrong check decodes to
 * noneType0Id0, which isValid refuses.
 */
public class CommandCodec {

    public static final int STATUS_LENGTH = 7;

    public static byte[] encode(BleStatus status) {
        byte[] frame = new byte[STATUS_LENGTH];
        frame[0] = (byte) status.getVersion();
        putWord(frame, 1, status.getCode());
        putWord(frame, 3, status.getParam());
        putWord(frame, 5, checksum(frame));
        return frame;
    }

    public static byte[] encodePair(BleStatus first, BleStatus second) {
        byte[] frames = Arrays.copyOf(encode(first), 2 * STATUS_LENGTH);
        System.arraycopy(encode(second), 0, frames, STATUS_LENGTH, STATUS_LENGTH);
        return frames;
    }

    public static BleStatus decode(byte[] frame) {
        if (frame.length == 4) {
            return new BleStatus(word(frame, 0), word(frame, 2));
        }
        if (frame.length == STATUS_LENGTH && word(frame, 5) == checksum(frame)) {
            return new BleStatus(frame[0] & 0xFF, word(frame, 1), word(frame, 3));
        }
        return new BleStatus(ModeCatalog.ModeCodes.noneType0Id0, 0);
    }

    public static Pair<BleStatus, BleStatus> decodePair(byte[] frames) {
        return new Pair<>(decode(Arrays.copyOfRange(frames, 0, STATUS_LENGTH)),
                decode(Arrays.copyOfRange(frames, STATUS_LENGTH, 2 * STATUS_LENGTH)));
    }

    public static boolean isValid(BleStatus status) {
        return status.getCode() != ModeCatalog.ModeCodes.noneType0Id0;
    }

    /**
     * A register holds a signed value in hundredths, as the angles StabilizerController sends;
     * this is that value in whole units, rounded: 0xB9B0 (-18000) reads as -180.
     */
    public static int readValue(BleStatus status) {
        return Math.round((short) status.getParam() / 100f);
    }

    private static int checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            sum += frame[i] & 0xFF;
        }
        return sum;
    }

    private static int word(byte[] frame, int at) {
        return (frame[at] & 0xFF) << 8 | frame[at + 1] & 0xFF;
    }

    private static void putWord(byte[] frame, int at, int value) {
        frame[at] = (byte) (value >> 8);
        frame[at + 1] = (byte) value;
    }
}
