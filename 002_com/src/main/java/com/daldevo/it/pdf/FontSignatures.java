/*
 * Gives each supported charset its own bit, 0 through 16, so the results of several calls can be
 * OR-ed into one mask; every other charset maps to 0 and leaves such a mask unchanged.
 */
package com.daldevo.it.pdf;

/** Maps a charset to a single-bit mask. */
public final class FontSignatures {

    public static int signatureBit(FontCharset charset) {
        // Switching on a null charset throws NullPointerException.
        return switch (charset) {
            case ANSI -> 1 << 0;
            case SYMBOL -> 1 << 1;
            case SHIFT_JIS -> 1 << 2;
            case HANGUL -> 1 << 3;
            case JOHAB -> 1 << 4;
            case CHINESE_SIMPLIFIED -> 1 << 5;
            case CHINESE_TRADITIONAL -> 1 << 6;
            case MSWIN_GREEK -> 1 << 7;
            case MSWIN_TURKISH -> 1 << 8;
            case MSWIN_VIETNAMESE -> 1 << 9;
            case MSWIN_HEBREW -> 1 << 10;
            case MSWIN_ARABIC -> 1 << 11;
            case MSWIN_BALTIC -> 1 << 12;
            case MSWIN_CYRILLIC -> 1 << 13;
            case THAI -> 1 << 14;
            case MSWIN_EASTERN_EUROPEAN -> 1 << 15;
            case OEM -> 1 << 16;
            default -> 0;                     // DEFAULT / US / MAC_* contribute nothing
        };
    }
}
