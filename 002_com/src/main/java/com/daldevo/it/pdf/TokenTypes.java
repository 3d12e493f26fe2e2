/*
 * Tests on a token value that first clear bit 0x80, so that bit never affects a result;
 * isSeventyNine also clears bits 0x30, hasLowNibble15 checks only the low four bits, and
 * getHighBit returns 64 or 0.
 */
package com.daldevo.it.pdf;

public final class TokenTypes {

    public static boolean isInRange1To14(int typeToken) {
        int italicBoldToken = typeToken & ~0x80;
        return italicBoldToken >= 1 && italicBoldToken < 15;
    }

    public static boolean isZero(int typeToken) {
        return (typeToken & ~0x80) == 0;
    }

    public static boolean isOne(int typeToken) {
        return (typeToken & ~0x80) == 1;
    }

    public static boolean hasLowNibble15(int typeToken) {
        return (typeToken & ~0x80 & 0xf) == 15;
    }

    public static boolean isSeventyNine(int typeToken) {
        return (typeToken & ~0x80 & ~0x30) == 79;
    }

    public static int getHighBit(int typeToken) {
        return typeToken & ~0x80 & 64;
    }
}
