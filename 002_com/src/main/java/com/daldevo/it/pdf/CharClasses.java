/*
 * Classifies single characters so that isWordBoundary can decide whether a break falls between two
 * neighbouring characters. ASCII code points are answered from bit flags in the flags table, and
 * wider code points by fixed range and value tests. isWordBoundary tries the class predicates in a
 * fixed order, and the first rule that matches decides the result.
 */
package com.daldevo.it.pdf;

/** Unicode character classification for text segmentation. Provides word boundary,
 * digit, CJK, punctuation, separator, and currency detection.
 * Uses a compact lookup table for ASCII (0-127) and range checks for extended Unicode. */
final class CharClasses {

    /// flag bits of the ASCII lookup table
    private static final int
        LETTER      = 0x01,
        OPENING     = 0x04,
        PUNCTUATION = 0x08,
        SEPARATOR   = 0x20;

    /**
     * Indexed directly by code points 0 to 127. Each entry ORs several flag bits together, so one
     * character can belong to more than one class, and each predicate tests only its own bit.
     */
    private static final int[] flags = {0, 12, 8, 12, 8, 0, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 8, 8, 0, 16, 0, 0, 40, 12, 8, 0, 0, 40, 40, 40, 40, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 8, 8, 0,
            0, 0, 8, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 12, 0, 8, 0, 0, 0,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 12, 0, 8, 0, 0};

    /**
     * Below 128 only the LETTER bit decides; above that, only the listed ranges count. Digits are
     * not word characters here, so isWordBoundary tests isDigit alongside this.
     */
    static boolean isWordChar(char c) {
        if (c <= 127) {
            return (flags[c] & LETTER) != 0;
        }
        // Extended Unicode letter ranges
        return (c >= 0xc0 && c <= 0xff)
                || (c >= 0x100 && c <= 0x24f)
                || (c >= 0x1e00 && c <= 0x1eff)
                || (c >= 0x2c60 && c <= 0x2c7f)
                || (c >= 0xa720 && c <= 0xa7ff)
                || (c >= 0xff21 && c <= 0xff3a)
                || (c >= 0xff41 && c <= 0xff5a);
    }

    /**
     * Only ASCII 0-9 match; digits from any other range return false.
     */
    static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Takes an int, so supplementary code points above 0xFFFF can match the last two ranges; a
     * char argument can never reach them.
     */
    static boolean isCjkChar(int c) {
        if ((c >= 0x1100 && c <= 0x11ff) || (c >= 0x2e80 && c <= 0x2fff) || (c >= 0x3040 && c <= 0x9fbf)
                || (c >= 0xac00 && c <= 0xd7af) || (c >= 0xf900 && c <= 0xfaff) || (c >= 0xfe30 && c <= 0xfe4f)
                || (c >= 0x20000 && c <= 0x2a6df) || (c >= 0x2f800 && c <= 0x2fa1f)) {
            return true;
        }
        // Inside this block only the listed values count, and the block returns at once, so the
        // final halfwidth test is never consulted for it.
        if (c >= 0x3000 && c <= 0x303f) {
            // CJK symbols: iteration marks, Hangzhou numerals and kana repeat marks
            return c == 0x3005 || c == 0x3006 || (c >= 0x3021 && c <= 0x3029) || (c >= 0x3031 && c <= 0x3035);
        }
        return c >= 0xff66 && c <= 0xff9d; // halfwidth katakana
    }

    /**
     * Each block returns its own answer, so a code point inside a tested block but outside its
     * listed values is false without trying later blocks; anything outside every block is false.
     * 0x3005 is both punctuation here and CJK in isCjkChar.
     */
    static boolean isPunctuation(int c) {
        if (c <= 127) return (flags[c] & PUNCTUATION) != 0;
        if (c >= 128 && c <= 255) {
            return c == 0x82 || c == 0x84 || c == 0x85 || c == 0x91 || c == 0x92 ||
                    c == 0x93 || c == 0x94 || c == 0x96 || c == 0xb4 || c == 0xb8;
        }
        if (c >= 0x2000 && c <= 0x206f) {
            return (c >= 0x2010 && c <= 0x2013) || (c >= 0x2018 && c <= 0x201f) ||
                    (c >= 0x2032 && c <= 0x2037) || (c >= 0x203c && c <= 0x203e) || c == 0x2044;
        }
        if (c >= 0x3000 && c <= 0x303f) {
            return (c >= 0x3001 && c <= 0x3003) || c == 0x3005 ||
                    (c >= 0x3009 && c <= 0x3011) || (c >= 0x3014 && c <= 0x301b) ||
                    (c >= 0x301d && c <= 0x301f);
        }
        if (c >= 0xfe50 && c <= 0xfe6f) {
            return (c >= 0xfe50 && c <= 0xfe5e) || (c == 0xfe63);
        }
        if (c >= 0xff00 && c <= 0xffef) {
            return (c == 0xff01 || c == 0xff02 || c == 0xff07 || c == 0xff08 ||
                    c == 0xff09 || c == 0xff0c || c == 0xff0e || c == 0xff0f ||
                    c == 0xff1a || c == 0xff1b || c == 0xff1f || c == 0xff3b ||
                    c == 0xff3d || c == 0xff40 || c == 0xff5b || c == 0xff5c ||
                    c == 0xff5d || c == 0xff61 || c == 0xff62 || c == 0xff63 ||
                    c == 0xff64 || c == 0xff65 || c == 0xff9e || c == 0xff9f);
        }
        return false;
    }

    /**
     * Only code points up to 127 can be separators; every wider one returns false.
     */
    static boolean isSeparator(int c) {
        return c <= 127 && (flags[c] & SEPARATOR) != 0;
    }

    /**
     * ASCII openers come from the OPENING bit; wider ones must equal one of the listed values.
     */
    static boolean isOpeningBracket(int c) {
        if (c <= 127) return (flags[c] & OPENING) != 0;
        return (c == 0x300a) || (c == 0x300c) || (c == 0x300e) || (c == 0x3010) ||
                (c == 0x3014) || (c == 0x3016) || (c == 0x3018) || (c == 0x301a) ||
                (c == 0xff08) || (c == 0xff3b) || (c == 0xff5b) || (c == 0xff62);
    }

    static boolean isCurrencySymbol(char c) {
        return c == '$' || c == 0x80 || c == 0xa2 || c == 0xa3 || c == 0xa4 || c == 0xa5
                || (c >= 0x20a0 && c <= 0x20cf)
                || c == 0xfe69 || c == 0xff04 || c == 0xffe0 || c == 0xffe1 || c == 0xffe5 || c == 0xffe6;
    }

    static boolean isCurrencyOrNumberSign(char c) {
        return isCurrencySymbol(c) || c == 0x2116;
    }

    /**
     * Only 0x20 and 0x3000 count, so tabs and line breaks are not spaces to isWordBoundary.
     */
    static boolean isSpaceChar(char c) {
        return c == 0x20 || c == 0x3000;
    }

    /**
     * Order matters because the first matching rule wins. Any character followed by 0x20 or 0x3000
     * gets no break. For 0x3000 followed by 0x4E00, the first three rules fail, and the fourth
     * reports a break.
     */
    static boolean isWordBoundary(char before, char after) {
        if ((isWordChar(before) || isDigit(before)) && (isWordChar(after) || isDigit(after))) return false;
        if (isSpaceChar(after) || isPunctuation(after)) return false;
        if (isSeparator(before) || isSeparator(after)) return false;
        if (isSpaceChar(before) || isPunctuation(before)) return true;
        // A character following a currency or number sign stays attached to it. This check comes
        // before the CJK test, so it wins even when the next character is CJK.
        if (isCurrencyOrNumberSign(before)) return false;
        // Otherwise a break opens before a currency sign, a number sign or a CJK character, and
        // the final line breaks after a CJK character.
        if (isCurrencyOrNumberSign(after) || isCjkChar(after)) return true;
        return isCjkChar(before);
    }
}
