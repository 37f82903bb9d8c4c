/*
 * Tests CommandCodec's framing of BleStatus values: encode and decode round trips, single and
 * paired, readValue's scaling of the parameter, and isValid, which accepts whole frames and
 * refuses one with a changed byte or one cut short.
 */
package com.sybelix.ble.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.c.ble.BleStatus;
import com.c.ble.ModeCatalog.ModeCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Pair is Android's.
@RunWith(RobolectricTestRunner.class)
public class CommandCodecTest {

    @Test
    public void framesRoundTrip() {
        byte[] frame = CommandCodec.encode(new BleStatus(ModeCodes.tertiaryType1Id53, -3000));
        assertArrayEquals(new byte[] {6, (byte) 0xC1, 0x35, (byte) 0xF4, 0x48, 0x02, 0x38}, frame);
        BleStatus yaw = CommandCodec.decode(frame);
        assertEquals(6, yaw.getVersion());
        assertEquals(ModeCodes.tertiaryType1Id53, yaw.getCode());
        assertEquals("hundredths, signed", -30, CommandCodec.readValue(yaw));
        assertTrue(CommandCodec.isValid(yaw));

        // Built with an explicit version 7, which the round trip must keep.
        BleStatus pitch = CommandCodec.decode(CommandCodec.encode(new BleStatus(7, ModeCodes.primaryType1Id34, 17960)));
        assertEquals(7, pitch.getVersion());
        // The reference differs in version and parameter, so hashCode is expected to ignore both.
        assertEquals("equal statuses hash alike", new BleStatus(ModeCodes.primaryType1Id34, 0).hashCode(), pitch.hashCode());
        // In hundredths 17960 is 179.6, which readValue is expected to give as 180.
        assertEquals(180, CommandCodec.readValue(pitch));

        // encodePair and decodePair keep the order and each parameter, here 1 and 4464.
        Pair<BleStatus, BleStatus> moveTime = CommandCodec.decodePair(CommandCodec.encodePair(
                new BleStatus(ModeCodes.tertiaryType1Id55, 1), new BleStatus(ModeCodes.tertiaryType1Id54, 4464)));
        assertEquals(ModeCodes.tertiaryType1Id55, moveTime.first.getCode());
        assertEquals(1, moveTime.first.getParam());
        assertEquals(ModeCodes.tertiaryType1Id54, moveTime.second.getCode());
        assertEquals(4464, moveTime.second.getParam());

        // A four-byte frame, not made by encode, still decodes and passes isValid.
        BleStatus button = CommandCodec.decode(new byte[] {0x10, 0x01, 0, 59});
        assertEquals(ModeCodes.rootType0Id1, button.getCode());
        assertEquals(59, button.getParam());
        assertTrue(CommandCodec.isValid(button));
    }

    @Test
    public void damagedFramesAreRefused() {
        byte[] frame = CommandCodec.encode(new BleStatus(ModeCodes.tertiaryType1Id48, 1));
        // Overwrites one byte of a good frame; decode still returns a status, and isValid must
        // refuse it.
        frame[4] = 0;
        assertFalse("wrong check", CommandCodec.isValid(CommandCodec.decode(frame)));
        assertFalse("cut short", CommandCodec.isValid(CommandCodec.decode(new byte[] {6, (byte) 0xC1, 0x30, 0, 1})));
    }
}
