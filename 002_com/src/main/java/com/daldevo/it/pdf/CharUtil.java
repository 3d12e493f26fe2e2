package com.daldevo.it.pdf;

/** Character classification helpers. */
public final class CharUtil {

    /** Uppercase hex digits paired with their index value. */
    private static final char[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /** Unicode lowercase, including non-ASCII letters. */
    public static boolean isLower(char c) {
        return Character.isLowerCase(c);
    }

    /** Unicode uppercase, including non-ASCII letters. */
    public static boolean isUpper(char c) {
        return Character.isUpperCase(c);
    }

    /** Letter or digit: true for digits and letters of any script, false for punctuation. */
    public static boolean isAlnum(char c) {
        return Character.isLetterOrDigit(c);
    }

    /** Unicode whitespace, {@code [\t-\r]} and space; non-breaking spaces are excluded. */
    public static boolean isSpace(char c) {
        return Character.isWhitespace(c);
    }

    /** ASCII a-z only. */
    public static boolean isLowerAscii(int c) {
        // This takes an int code value so raw bytes can be passed; 0x61-0x7A is 'a'-'z'.
        return c >= 0x61 && c <= 0x7A;
    }

    /**
     * Uppercases an ASCII lowercase letter; other values are returned unchanged.
     */
    public static int toUpperAscii(int c) {
        // 0x20 is the ASCII distance from 'a' down to 'A'.
        return isLowerAscii(c) ? (c - 0x20) : c;
    }

    /** True for the octal digits 0-7. */
    public static boolean isOctalDigit(int c) {
        return c >= 0x30 && c <= 0x37;
    }

    /**
     * True for a hexadecimal digit 0-9, a-f or A-F (uses {@link #toUpperAscii}).
     */
    public static boolean isHexDigit(int c) {
        // Uppercasing first folds 'a'-'f' onto 0x41-0x46 ('A'-'F'), so one range test covers both
        // cases.
        return isDigit(c) || (toUpperAscii(c) >= 0x41 && toUpperAscii(c) <= 0x46);
    }

    /**
     * The value of a hex digit char; other input yields 0.
     */
    public static int hexValue(int c) {
        if (!isHexDigit(c)) {
            // 0 is also the value of '0', so a result of 0 doesn't signal bad input. Call
            // isHexDigit first to tell them apart.
            return 0;
        }
        // Letters map to 10-15. For example, 'c' becomes 'C' (0x43), and 0x43 - 0x41 + 10 = 12.
        return isDigit(c) ? (c - 0x30) : (toUpperAscii(c) - 0x41 + 10);
    }

    /** ASCII 0-9 only. */
    public static boolean isDigit(int c) {
        return c >= 0x30 && c <= 0x39;
    }

    /**
     * The numeric value of an ASCII decimal digit; non-digits yield 0.
     */
    public static int digitValue(int c) {
        // As with hexValue, 0 is returned both for '0' and for a non-digit.
        return isDigit(c) ? (c - 0x30) : 0;
    }
}
