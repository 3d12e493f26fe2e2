/*
 * Turns password bytes into the normalized byte form described in the class comment. prepare
 * chains decodeUtf8, mapChars, NFKC normalization and truncate; input that is empty or not valid
 * UTF-8 is returned unchanged, with no mapping and no truncation.
 */
package com.daldevo.it.pdf;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;

/**
 * Prepares a password by decoding it as UTF-8, mapping listed spaces to ' ', dropping ignored
 * characters, applying NFKC, and cutting the result to 127 bytes.
 */
final class PasswordPrep {

    /**
     * Must stay strictly ascending for Arrays.binarySearch; the static block enforces that.
     */
    private static final char[] SPACE_CHARS = {
            0x00A0, 0x1680, 0x2000, 0x2001, 0x2002, 0x2003, 0x2004, 0x2005,
            0x2006, 0x2007, 0x2008, 0x2009, 0x200A, 0x200B, 0x202F, 0x205F,
            0x3000
    };

    /**
     * 0x200B also appears among the spaces, and mapChars tests spaces first, so it becomes a space
     * rather than being dropped.
     */
    private static final char[] IGNORED_CHARS = {
            0x00AD, 0x034F, 0x1806, 0x180B, 0x180C, 0x180D,
            0x200B, 0x200C, 0x200D, 0x2060, 0xFE00, 0xFE01, 0xFE02, 0xFE03,
            0xFE04, 0xFE05, 0xFE06, 0xFE07, 0xFE08, 0xFE09, 0xFE0A, 0xFE0B,
            0xFE0C, 0xFE0D, 0xFE0E, 0xFE0F, 0xFEFF
    };

    static {
        // A misordered table fails class initialization with IllegalStateException.
        checkSorted(SPACE_CHARS);
        checkSorted(IGNORED_CHARS);
    }

    static PdfKey prepare(PdfKey input) {
        if (input.isEmpty()) {
            return input;
        }
        String decoded = PasswordPrep.decodeUtf8(input.toBytes());
        if (decoded == null) {
            return input;
        }
        String mapped = PasswordPrep.mapChars(decoded);
        String normalized = Normalizer.normalize(mapped, Normalizer.Form.NFKC);
        byte[] bytes = normalized.getBytes(StandardCharsets.UTF_8);
        return PasswordPrep.truncate(PdfKey.of(bytes));
    }

    static PdfKey truncate(PdfKey input) {
        // Cuts by bytes, not characters: a 130-byte key keeps its first 127 bytes.
        if (input.length() <= 127) {
            return input;
        }
        return PdfKey.of(Arrays.copyOf(input.toBytes(), 127));
    }

    private static String mapChars(String input) {
        StringBuilder output = new StringBuilder(input.length());
        // Works on UTF-16 units; every table entry is below 0x10000, so surrogate halves are never
        // matched and always kept.
        for (int index = 0; index < input.length(); index++) {
            char letter = input.charAt(index);
            if (Arrays.binarySearch(SPACE_CHARS, letter) >= 0) {
                output.append(' ');
            } else if (Arrays.binarySearch(IGNORED_CHARS, letter) < 0) {
                output.append(letter);
            }
        }
        return output.toString();
    }

    private static String decodeUtf8(byte[] bytes) {
        try {
            // newDecoder reports malformed input as an exception instead of substituting, which
            // lets prepare fall back to the raw input.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException exception) {
            return null;
        }
    }

    private static void checkSorted(char[] letters) {
        for (int index = 1; index < letters.length; index++) {
            if (letters[index - 1] >= letters[index]) {
                throw new IllegalStateException("SASLprep table is not sorted at index " + index);
            }
        }
    }
}
