package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;

public final class ActionUtil {
    // one class per byte value: W whitespace, N numeric, D delimiter, R regular
    private static final String CLASS_TABLE = "WRRRRRRRRWWRWWRRRRRRRRRRRRRRRRRRWRRRRDRRDDRNRNNDNNNNNNNNNNRRDRDRRRRRRRRRRRRRRRRRRRRRRRRRRRRDRDRRRRRRRRRRRRRRRRRRRRRRRRRRRRRDRDRRR"
            + "R".repeat(126) + "W";

// ══════════════════════════════════════════════════════════════════════
//                        Character Classification
// ══════════════════════════════════════════════════════════════════════

    private static char charClass(int b) {
        // The lookup uses b & 0xFF, so the table needs one entry per byte value, 256 in all. Any
        // int lands in range, and -1 reads the entry for 255.
        return CLASS_TABLE.charAt(b & 0xFF);
    }

    public static boolean isWhitespace(int b) {
        return charClass(b) == 'W';
    }

    public static boolean isNumeric(int b) {
        return charClass(b) == 'N';
    }

    public static boolean isDelimiter(int b) {
        return charClass(b) == 'D';
    }

    public static boolean isRegular(int b) {
        return charClass(b) == 'R';
    }

    /**
     * EOL detection is independent of the class table: only CR and LF count.
     */
    public static boolean isEol(int c) {
        return c == 0x0D || c == 0x0A;
    }

// ══════════════════════════════════════════════════════════════════════
//                        PDF Name Escaping
// ══════════════════════════════════════════════════════════════════════

    /**
     * Decode a PDF name escape sequence.
     * PDF name escaping: #20 = space, #2B = +, etc.
     */
    public static PdfKey decodeName(PdfName rawBytes) {
        int size = rawBytes.length();

        // Allocate max possible size (each #XX becomes 1 byte, non-# stays 1 byte)
        byte[] decoded = new byte[size];
        int j = 0;

        for (int i = 0; i < size; i++) {
            // A '#' needs two following bytes, so one in the last two positions is copied
            // literally. For example, "A#20B" gives "A B".
            if (rawBytes.byteAt(i) == '#' && i + 2 < size) {
                // Parse two hex digits: #XX → one byte
                byte b = (byte) (CharUtil.hexValue(rawBytes.byteAt(i + 1)) * 16
                        + CharUtil.hexValue(rawBytes.byteAt(i + 2)));
                decoded[j++] = b;
                i += 2;
            } else {
                decoded[j++] = (byte) rawBytes.byteAt(i);
            }
        }

        // The decoded length j never exceeds the input length.
        return PdfKey.ofRange(decoded, 0, j);
    }

    /** Uppercase hex alphabet for {@link #encodeName}. */
    private static final byte[] HEX_UPPER =
            "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

    /**
     * Encode raw bytes to PDF name escape sequence.
     * Escapes: whitespace, delimiters, '#' and bytes ≥ 0x80 are written as #XX (uppercase hex).
     * Returns {@code ought} unchanged if no byte needs escaping.
     */
    public static PdfKey encodeName(PdfKey ought) {
        PdfName raw = ought.view();

        int length = raw.length();
        boolean needsEscape = false;

        // Does any byte need to be escaped?
        for (int i = 0; i < length; i++) {
            int b = raw.byteAt(i) & 0xFF;
            // This test must stay the exact negation of the copy test in the write loop, or a
            // returned unchanged name could still hold bytes that need escaping.
            if (b >= 0x80 || isWhitespace(b) || b == '#' || isDelimiter(b)) {
                needsEscape = true;
                break;
            }
        }

        if (!needsEscape) {
            // The same key object is returned, not a new one.
            return ought; // no escape needed, return as-is
        }

        // Needs escape: worst case each byte expands to #XX (3x)
        byte[] encoded = new byte[length * 3];
        int j = 0;

        for (int i = 0; i < length; i++) {
            int b = raw.byteAt(i) & 0xFF;
            if (b < 0x80 && !isWhitespace(b) && b != '#' && !isDelimiter(b)) {
                encoded[j++] = (byte) b;
            } else {
                // Escape as #XX (uppercase hex)
                encoded[j++] = '#';
                // Because b is at most 255, both nibble indexes stay within 0 to 15. For example,
                // 0xE9 becomes "#E9".
                encoded[j++] = HEX_UPPER[b >> 4];  // high nibble
                encoded[j++] = HEX_UPPER[b & 0xF]; // low nibble
            }
        }

        return PdfKey.ofRange(encoded, 0, j);
    }

// ══════════════════════════════════════════════════════════════════════
//                      Font / Type Checking
// ══════════════════════════════════════════════════════════════════════

    private static final PdfKey TYPE_KEY = PdfKey.of("Type");
    private static final PdfKey FONT_VALUE = PdfKey.of("Font");

    public static boolean typeEquals(PdfDictionary dict, PdfKey value) {
        // A missing Type yields null, and equals rejects null.
        return dict != null && value.equals(dict.getNameObject(TYPE_KEY));
    }

    public static boolean typeEqualsOrAbsent(PdfDictionary dict, PdfKey value) {
        // Here an absent Type is accepted, but a present Type must match.
        return dict != null && (!dict.hasKey(TYPE_KEY) || value.equals(dict.getNameObject(TYPE_KEY)));
    }

    public static boolean allTypesEqual(PdfDictionary fontMap, PdfKey value) {
        // A null map fails, while an empty map passes because there are no entries to reject.
        if (fontMap == null) return false;
        for (PdfKey key : fontMap.keys()) {
            PdfObject obj = fontMap.getDirectValue(key);
            PdfDictionary child = obj != null ? obj.asDictionary() : null;
            // Entries that are not dictionaries fail the check.
            if (!typeEquals(child, value)) return false;
        }
        return true;
    }

    /**
     * Is every entry of this dictionary a dictionary whose Type is Font?
     */
    public static boolean isFontDictionary(PdfDictionary dict) {
        return allTypesEqual(dict, FONT_VALUE);
    }
}
