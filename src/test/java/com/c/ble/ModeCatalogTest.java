/*
 * Checks how ModeCatalog packs mode codes and which codes its NAMES map covers.
 */
package com.c.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ModeCatalogTest {

    @Test
    public void codesPackTheBaseNibbleTheTypeAndThePosition() {
        // Base 0xC0 and type 0x01 make the high byte 0xC1, and position 0x03 fills the low byte.
        assertEquals(0xC103, ModeCatalog.encode(0xC0, 0x01, 0x03));
        assertEquals("a position above 0xFF overlaps the type", ModeCatalog.encode(0x00, 0x00, 0x100),
                ModeCatalog.encode(0x00, 0x01, 0x00));
        assertEquals(0x0102, ModeCatalog.ModeCodes.primaryType1Id2);
        assertEquals(0x815B, ModeCatalog.ModeCodes.alternateType1Id91);
        assertEquals(0x023F, ModeCatalog.ModeCodes.primaryType2Id63);
        assertEquals(0x1003, ModeCatalog.ModeCodes.rootType0Id3);
        // Two differently named constants are expected to share one code.
        assertEquals(ModeCatalog.ModeCodes.tertiaryType4Id16, ModeCatalog.ModeCodes.tertiaryType4Id16Alt);
        assertEquals(0, ModeCatalog.ModeCodes.noneType0Id0);
        assertEquals(ModeCatalog.codeN, ModeCatalog.codeF);
    }

    @Test
    public void namesKnowTheModelsOnly() {
        assertEquals("SmoothQ", ModeCatalog.NAMES.get(0x221));
        assertEquals("Crane_M", ModeCatalog.NAMES.get(0x0510));
        // 0x0222 sits next to the named 0x221 yet has no entry, so only the listed codes map to
        // names.
        assertNull(ModeCatalog.NAMES.get(0x0222));
    }
}
