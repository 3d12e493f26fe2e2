package com.daldevo.it.codec;

import java.util.Objects;

/// Character helpers: `char` predicates and case maps delegating to [Character], ASCII
/// classification and case maps on `int` values, hex formatting, and NaN-aware float comparison.
public final class Chars {

    /// "No match / not found" sentinel.
    public static final int NOT_FOUND = -1;

    private Chars() {
        throw new AssertionError("No instances.");
    }

    // ---- classification + case maps (Unicode-aware, via Character) ----

    /// True iff `c` is a lowercase letter.
    public static boolean isLower(char c) {
        return Character.isLowerCase(c);
    }

    /// True iff `c` is an uppercase letter.
    public static boolean isUpper(char c) {
        return Character.isUpperCase(c);
    }

    /// The lowercase of `c`.
    public static int toLower(char c) {
        return Character.toLowerCase(c);
    }

    /// The uppercase of `c`.
    public static int toUpper(char c) {
        return Character.toUpperCase(c);
    }

    /// True iff `c` is a letter.
    public static boolean isLetter(char c) {
        return Character.isLetter(c);
    }

    /// True iff `c` is a letter or digit.
    public static boolean isLetterOrDigit(char c) {
        return Character.isLetterOrDigit(c);
    }

    /// True iff `c` is whitespace.
    public static boolean isWhitespace(char c) {
        return Character.isWhitespace(c);
    }

    // ---- ASCII helpers ----

    /// True iff `c` is an ASCII decimal digit `0`–`9`.
    public static boolean isDecimalDigit(int c) {
        return c >= 48 && c <= 57;
    }

    /// Value of a decimal digit; `0` for anything else.
    public static int decimalDigitValue(int c) {
        // A non-digit also returns 0, the same as '0', so test isDecimalDigit first when the
        // difference matters.
        return isDecimalDigit(c) ? c - 48 : 0;
    }

    /// Writes the low 8 bits of a value as two uppercase hex digits into `buf`, which must have
    /// exactly 2 chars.
    private static final char[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    public static void writeHexByte(int value, char[] buf) {
        Objects.requireNonNull(buf, "buf");
        if (buf.length != 2)
            throw new IllegalArgumentException("buf must be exactly 2 chars, was " + buf.length);
        int b = value & 0xFF; // unsigned [0,255]
        // b / 16 is the high nibble and b % 16 the low one. For example, 0xAB writes 'A', 'B', and
        // a value of -1 writes "FF".
        buf[0] = HEX_DIGITS[b / 16];
        buf[1] = HEX_DIGITS[b % 16];
    }

    /// True iff `c` is an ASCII lowercase letter `a`–`z`.
    public static boolean isLowerAscii(int c) {
        return c >= 97 && c <= 122;
    }

    /// True iff `c` is an ASCII uppercase letter `A`–`Z`.
    public static boolean isUpperAscii(int c) {
        return c >= 65 && c <= 90;
    }

    /// `A`–`Z` mapped to `a`–`z`; every other value unchanged.
    public static int toLowerAscii(int c) {
        return isUpperAscii(c) ? c + 0x20 : c;
    }

    /// `a`–`z` mapped to `A`–`Z`; every other value unchanged.
    public static int toUpperAscii(int c) {
        return isLowerAscii(c) ? c - 0x20 : c;
    }

    /// True iff `c` is an octal digit `0`–`7`.
    public static boolean isOctalDigit(int c) {
        return c >= 48 && c <= 55;
    }

    /// True iff `c` is a hex digit `0`–`9`, `a`–`f` or `A`–`F`.
    public static boolean isHexDigit(int c) {
        // Lowercase a-f fold to A-F before the range test. && binds tighter than ||, so the digit
        // test stands alone, and (byte) 'A' is compared as 65.
        return isDecimalDigit(c) || toUpperAscii(c) >= (byte) 'A' && toUpperAscii(c) <= (byte) 'F';
    }

    /// Value of a hex digit; invalid input → `0`.
    public static int hexDigitValue(int c) {
        if (!isHexDigit(c)) return 0;
        // For example, 'c' (99) folds to 'C' (67), giving 67 - 65 + 10 = 12.
        return isDecimalDigit(c) ? c - 48 : toUpperAscii(c) - 65 + 10;
    }

    // ---- hex formatting ----

    /// Writes the low 16 bits of `value` as four uppercase hex digits into `buf`, which must
    /// have exactly 4 chars.
    public static void writeHex16(int value, char[] buf) {
        Objects.requireNonNull(buf, "buf");
        if (buf.length != 4)
            throw new IllegalArgumentException("buf must be exactly 4 chars, was " + buf.length);
        // Higher bits are dropped, so 0x1F600 writes "F600".
        int v = value & 0xFFFF; // unsigned [0,65535]
        char[] hi = new char[2];
        char[] lo = new char[2];
        // v / 256 is the high byte and is written first, so the result reads big-endian.
        writeHexByte(v / 256, hi);
        writeHexByte(v % 256, lo);
        buf[0] = hi[0];
        buf[1] = hi[1];
        buf[2] = lo[0];
        buf[3] = lo[1];
    }

    /// Uppercase hex of the UTF-16 encoding of `codePoint`: 4 hex chars for a BMP code point,
    /// 8 (high then low surrogate) otherwise. Throws for values outside the code point range and
    /// for lone surrogates.
    public static char[] toUtf16Chars(int codePoint) {
        if (codePoint > Character.MAX_CODE_POINT || codePoint < 0) {
            throw new IllegalArgumentException("Not a code point: U+" + Integer.toHexString(codePoint));
        }
        if (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE) {
            throw new IllegalArgumentException("Lone surrogate: U+" + Integer.toHexString(codePoint));
        }
        // For example, U+0041 gives "0041".
        if (codePoint <= 0xFFFF) {
            char[] bmp = new char[4];
            Chars.writeHex16(codePoint, bmp);
            return bmp;
        }
        // The high surrogate's hex comes first, then the low one's. Per UTF-16, U+10000 gives
        // "D800DC00".
        char[] out = new char[8];
        char[] hi = new char[4];
        char[] lo = new char[4];
        writeHex16(Character.highSurrogate(codePoint), hi);
        writeHex16(Character.lowSurrogate(codePoint), lo);
        System.arraycopy(hi, 0, out, 0, 4);
        System.arraycopy(lo, 0, out, 4, 4);
        return out;
    }

    // ---- NaN-aware float comparison ----

    /// Equality where NaN equals NaN; otherwise `==`.
    public static boolean floatEquals(float a, float b) {
        // Java's == is false for NaN against anything, hence the explicit case. Here 0.0f and
        // -0.0f compare equal, unlike Float.equals.
        return (Float.isNaN(a) && Float.isNaN(b)) || (!Float.isNaN(a) && !Float.isNaN(b) && a == b);
    }

    /// Less-than where every number sorts before NaN.
    public static boolean floatLessThan(float a, float b) {
        boolean aNan = Float.isNaN(a), bNan = Float.isNaN(b);
        if (aNan && bNan) return false; // both NaN: equal, not less than
        if (!aNan && !bNan) return a < b;
        // Exactly one side is NaN here, so the result is true only when a is the number.
        return !aNan; // a number < NaN
    }
}
