package com.daldevo.it.codec;

/** Packs an 8-bit value and a 16-bit value into one int. */
public final class IntPacker {
    private IntPacker() {
    }

    /**
     * The first value goes in bits 0-7 and the second in bits 16-31. Bits 8-15 are always zero,
     * e.g. pack(3, 0x1234) == 0x12340003.
     */
    public static int pack(final int low, final int high) {
        return (low & 0xff) | ((high & 0xffff) << 16);
    }

    public static int lowByte(final int value) {
        return value & 0xff;
    }

    public static int highHalf(final int value) {
        return value >>> 16;
    }
}
