/*
 * Packs a group base, a type and a position into one int code with encode, and exposes the results
 * as named constants in ModeCodes. The base fields and the code* fields are plain mutable statics
 * read while the classes initialize, and ModeCodes reads the bases when it is first loaded. NAMES
 * is a separate table from integer keys to strings, filled once in a static block.
 */
package com.c.ble;

import java.util.HashMap;
import java.util.Map;

public class ModeCatalog {

    /**
     * encode keeps only group >> 4, so these bases reduce to rootBase 1, tertiaryBase 0xC,
     * alternateBase 8 and primaryBase 0, and extraFlags would give 4. They are not final, so
     * changing one before ModeCodes loads would change every code built from it.
     */
    static int rootBase = 0x10, tertiaryBase = 0xC0, alternateBase = 0x80,
            primaryBase = 0x00, extraFlags = 0x40, codeF = 0;

    /**
     * These are plain non-final ints, and codeM and codeN differ by 2, so codeF = codeM + 2 below
     * comes out equal to codeN.
     */
    static int codeL = 0xAA55, codeK = 0x55AA, codeM = 0xA151, codeN = 0xA153,
            codeH = 0x243E, codeI = 0x3E24, codeJ = 0x243C;

    static {
        // Static initializers run in textual order, so codeF first gets 0 from its declaration and
        // is only overwritten here, and any read that happens earlier during class initialization
        // sees 0.
        codeF = codeM + 2; // 0xA153
    }

    // Packs the high nibble of group, the low nibble of type and the position into one code.
    public static int encode(int group, int type, int position) {
        // Bits 4 and up of group move to bits 12 and up. Groups up to 0xF0 fill just bits 12 to
        // 15, and a larger group such as 0x100 gives base 0x10 and reaches bit 16.
        int base = group >> 4;
        // Shifts bind tighter than |, so type's low nibble lands in bits 8 to 11. position is not
        // masked, so values above 0xFF spill into the type bits. Example: encode(0xC0, 0x01, 0x03)
        // gives 0xC000 | 0x100 | 0x03 = 0xC103.
        return ((base << 12) | (type & 0x0F) << 8 | position);
    }

    /**
     * Each value comes from a method call, so none of these are compile-time constants. They are
     * computed when ModeCodes initializes and cannot serve as switch case labels.
     */
    public static class ModeCodes {

        /**
         * The IdN suffix is the position in decimal, so this one is 0x0102, and primaryType1Id16
         * below uses position 0x10 and gives 0x0110.
         */
        public static final int primaryType1Id2 = encode(primaryBase, 0x01, 0x02);
        public static final int primaryType1Id4 = encode(primaryBase, 0x01, 0x04);
        public static final int primaryType1Id5 = encode(primaryBase, 0x01, 0x05);
        public static final int primaryType1Id6 = encode(primaryBase, 0x01, 0x06);
        public static final int primaryType1Id7 = encode(primaryBase, 0x01, 0x07);
        /**
         * Differs from primaryType1Id7 (0x0107) only in the top nibble: 0x8000 | 0x100 | 0x07 =
         * 0x8107.
         */
        public static final int alternateType1Id7 = encode(alternateBase, 0x01, 0x07);
        public static final int primaryType1Id9 = encode(primaryBase, 0x01, 0x09);
        public static final int alternateType1Id9 = encode(alternateBase, 0x01, 0x09);
        public static final int primaryType1Id16 = encode(primaryBase, 0x01, 0x10);
        public static final int alternateType1Id16 = encode(alternateBase, 0x01, 0x10);
        public static final int primaryType1Id17 = encode(primaryBase, 0x01, 0x11);
        public static final int primaryType1Id18 = encode(primaryBase, 0x01, 0x12);
        public static final int primaryType1Id28 = encode(primaryBase, 0x01, 0x1C);
        public static final int primaryType1Id29 = encode(primaryBase, 0x01, 0x1D);
        public static final int primaryType1Id30 = encode(primaryBase, 0x01, 0x1E);
        public static final int primaryType1Id31 = encode(primaryBase, 0x01, 0x1F);
        public static final int primaryType1Id32 = encode(primaryBase, 0x01, 0x20);
        public static final int primaryType1Id33 = encode(primaryBase, 0x01, 0x21);
        public static final int primaryType1Id34 = encode(primaryBase, 0x01, 0x22);
        public static final int primaryType1Id35 = encode(primaryBase, 0x01, 0x23);
        public static final int primaryType1Id36 = encode(primaryBase, 0x01, 0x24);
        public static final int primaryType1Id37 = encode(primaryBase, 0x01, 0x25);
        public static final int alternateType1Id37 = encode(alternateBase, 0x01, 0x25);
        public static final int primaryType1Id38 = encode(primaryBase, 0x01, 0x26);
        public static final int alternateType1Id38 = encode(alternateBase, 0x01, 0x26);
        public static final int primaryType1Id39 = encode(primaryBase, 0x01, 0x27);
        public static final int alternateType1Id39 = encode(alternateBase, 0x01, 0x27);

        /**
         * Position 0x5B is 91, giving 0x015B here and 0x815B for the alternate.
         */
        public static final int primaryType1Id91 = encode(primaryBase, 0x01, 0x5B);
        public static final int alternateType1Id91 = encode(alternateBase, 0x01, 0x5B);
        public static final int primaryType1Id92 = encode(primaryBase, 0x01, 0x5C);
        public static final int alternateType1Id92 = encode(alternateBase, 0x01, 0x5C);
        public static final int primaryType1Id93 = encode(primaryBase, 0x01, 0x5D);
        public static final int alternateType1Id93 = encode(alternateBase, 0x01, 0x5D);
        public static final int primaryType1Id94 = encode(primaryBase, 0x01, 0x5E);
        public static final int alternateType1Id94 = encode(alternateBase, 0x01, 0x5E);
        public static final int primaryType1Id95 = encode(primaryBase, 0x01, 0x5F);
        public static final int alternateType1Id95 = encode(alternateBase, 0x01, 0x5F);
        public static final int primaryType1Id96 = encode(primaryBase, 0x01, 0x60);
        public static final int alternateType1Id96 = encode(alternateBase, 0x01, 0x60);
        public static final int primaryType1Id97 = encode(primaryBase, 0x01, 0x61);
        public static final int alternateType1Id97 = encode(alternateBase, 0x01, 0x61);
        public static final int primaryType1Id98 = encode(primaryBase, 0x01, 0x62);
        public static final int alternateType1Id98 = encode(alternateBase, 0x01, 0x62);
        public static final int primaryType1Id99 = encode(primaryBase, 0x01, 0x63);
        public static final int alternateType1Id99 = encode(alternateBase, 0x01, 0x63);
        public static final int primaryType1Id100 = encode(primaryBase, 0x01, 0x64);
        public static final int alternateType1Id100 = encode(alternateBase, 0x01, 0x64);
        public static final int primaryType1Id101 = encode(primaryBase, 0x01, 0x65);
        public static final int alternateType1Id101 = encode(alternateBase, 0x01, 0x65);
        public static final int primaryType1Id102 = encode(primaryBase, 0x01, 0x66);
        public static final int alternateType1Id102 = encode(alternateBase, 0x01, 0x66);
        public static final int primaryType1Id103 = encode(primaryBase, 0x01, 0x67);
        public static final int alternateType1Id103 = encode(alternateBase, 0x01, 0x67);

        public static final int primaryType1Id104 = encode(primaryBase, 0x01, 0x68);
        public static final int alternateType1Id104 = encode(alternateBase, 0x01, 0x68);
        public static final int primaryType1Id105 = encode(primaryBase, 0x01, 0x69);
        public static final int alternateType1Id105 = encode(alternateBase, 0x01, 0x69);

        /**
         * Type 2 sets bits 8 to 11 to 2, so these are 0x0202 and 0x023F, and the type 3 and type 4
         * pairs follow as 0x03xx and 0x04xx.
         */
        public static final int primaryType2Id2 = encode(primaryBase, 0x02, 0x02);
        public static final int primaryType2Id63 = encode(primaryBase, 0x02, 0x3F);

        public static final int primaryType3Id2 = encode(primaryBase, 0x03, 0x02);
        public static final int primaryType3Id63 = encode(primaryBase, 0x03, 0x3F);

        public static final int primaryType4Id2 = encode(primaryBase, 0x04, 0x02);
        public static final int primaryType4Id63 = encode(primaryBase, 0x04, 0x3F);

        /**
         * Tertiary codes start at 0xC000, so this one is 0xC103.
         */
        public static final int tertiaryType1Id3 = encode(tertiaryBase, 0x01, 0x03);
        public static final int tertiaryType1Id4 = encode(tertiaryBase, 0x01, 0x04);
        public static final int tertiaryType1Id5 = encode(tertiaryBase, 0x01, 0x05);
        public static final int tertiaryType1Id7 = encode(tertiaryBase, 0x01, 0x07);

        public static final int tertiaryType1Id16 = encode(tertiaryBase, 0x01, 0x10);
        public static final int tertiaryType1Id17 = encode(tertiaryBase, 0x01, 0x11);
        public static final int tertiaryType1Id18 = encode(tertiaryBase, 0x01, 0x12);
        public static final int tertiaryType1Id19 = encode(tertiaryBase, 0x01, 0x13);
        public static final int tertiaryType1Id20 = encode(tertiaryBase, 0x01, 0x14);
        public static final int tertiaryType1Id21 = encode(tertiaryBase, 0x01, 0x15);
        public static final int tertiaryType1Id22 = encode(tertiaryBase, 0x01, 0x16);

        /**
         * Type 2 tertiary codes run from 0xC210 to 0xC216.
         */
        public static final int tertiaryType2Id16 = encode(tertiaryBase, 0x02, 0x10);
        public static final int tertiaryType2Id17 = encode(tertiaryBase, 0x02, 0x11);

        public static final int tertiaryType2Id18 = encode(tertiaryBase, 0x02, 0x12);
        public static final int tertiaryType2Id19 = encode(tertiaryBase, 0x02, 0x13);
        public static final int tertiaryType2Id20 = encode(tertiaryBase, 0x02, 0x14);
        public static final int tertiaryType2Id21 = encode(tertiaryBase, 0x02, 0x15);
        public static final int tertiaryType2Id22 = encode(tertiaryBase, 0x02, 0x16);

        public static final int tertiaryType3Id16 = encode(tertiaryBase, 0x03, 0x10);
        public static final int tertiaryType3Id17 = encode(tertiaryBase, 0x03, 0x11);
        public static final int tertiaryType3Id18 = encode(tertiaryBase, 0x03, 0x12);
        public static final int tertiaryType3Id19 = encode(tertiaryBase, 0x03, 0x13);
        public static final int tertiaryType3Id20 = encode(tertiaryBase, 0x03, 0x14);
        public static final int tertiaryType3Id21 = encode(tertiaryBase, 0x03, 0x15);
        public static final int tertiaryType3Id22 = encode(tertiaryBase, 0x03, 0x16);

        public static final int tertiaryType4Id16 = encode(tertiaryBase, 0x04, 0x10);
        public static final int tertiaryType4Id17 = encode(tertiaryBase, 0x04, 0x11);
        public static final int tertiaryType4Id18 = encode(tertiaryBase, 0x04, 0x12);
        public static final int tertiaryType4Id19 = encode(tertiaryBase, 0x04, 0x13);
        public static final int tertiaryType4Id20 = encode(tertiaryBase, 0x04, 0x14);
        public static final int tertiaryType4Id21 = encode(tertiaryBase, 0x04, 0x15);
        public static final int tertiaryType4Id22 = encode(tertiaryBase, 0x04, 0x16);

        /**
         * These calls take the same arguments as the tertiaryType4 constants above, so each Alt
         * value equals its partner, for example 0xC410 for both Id16 forms, and no map or
         * comparison can tell the two apart.
         */
        public static final int tertiaryType4Id16Alt = encode(tertiaryBase, 0x04, 0x10);
        public static final int tertiaryType4Id17Alt = encode(tertiaryBase, 0x04, 0x11);
        public static final int tertiaryType4Id18Alt = encode(tertiaryBase, 0x04, 0x12);
        public static final int tertiaryType4Id19Alt = encode(tertiaryBase, 0x04, 0x13);
        public static final int tertiaryType4Id20Alt = encode(tertiaryBase, 0x04, 0x14);
        public static final int tertiaryType4Id21Alt = encode(tertiaryBase, 0x04, 0x15);
        public static final int tertiaryType4Id22Alt = encode(tertiaryBase, 0x04, 0x16);

        /**
         * Declaration order has no effect on the values: 0xC121 and 0xC120.
         */
        public static final int tertiaryType1Id33 = encode(tertiaryBase, 0x01, 0x21);
        public static final int tertiaryType1Id32 = encode(tertiaryBase, 0x01, 0x20);

        /**
         * Type 0 leaves bits 8 to 11 clear, so the root codes are 0x1001, 0x1002 and 0x1003.
         */
        public static final int rootType0Id1 = encode(rootBase, 0x00, 0x01);
        public static final int rootType0Id2 = encode(rootBase, 0x00, 0x02);
        public static final int rootType0Id3 = encode(rootBase, 0x00, 0x03);

        /**
         * These run from 0xC130 to 0xC137.
         */
        public static final int tertiaryType1Id48 = encode(tertiaryBase, 0x01, 0x30);
        public static final int tertiaryType1Id49 = encode(tertiaryBase, 0x01, 0x31);
        public static final int tertiaryType1Id50 = encode(tertiaryBase, 0x01, 0x32);
        public static final int tertiaryType1Id51 = encode(tertiaryBase, 0x01, 0x33);
        public static final int tertiaryType1Id52 = encode(tertiaryBase, 0x01, 0x34);
        public static final int tertiaryType1Id53 = encode(tertiaryBase, 0x01, 0x35);
        public static final int tertiaryType1Id54 = encode(tertiaryBase, 0x01, 0x36);
        public static final int tertiaryType1Id55 = encode(tertiaryBase, 0x01, 0x37);

        /**
         * Evaluates to 0, the same value encode gives for any group below 0x10 with type nibble 0
         * and position 0.
         */
        public static final int noneType0Id0 = encode(0x00, 0x00, 0x00);

    }

    /**
     * A public, non-final-content HashMap that any caller can change, with no synchronization. get
     * returns null for a key that was never put.
     */
    public static final Map<Integer, String> NAMES = new HashMap<>();
    static {
        // Keys are int literals boxed to Integer, so a lookup needs the exact value: 0x221 and
        // 0x220 are separate entries.
        NAMES.put(0x0200, "Pround");
        NAMES.put(0x0300, "Evolution");
        NAMES.put(0x210, "Smooth");
        NAMES.put(0x220, "Smooth2");
        NAMES.put(0x230, "Smooth3");
        NAMES.put(0x221, "SmoothQ");
        NAMES.put(0x0400, "Rider_M");
        NAMES.put(0x0500, "Crane");
        NAMES.put(0x0510, "Crane_M");
        NAMES.put(0x1000, "Shining");
    }
}
