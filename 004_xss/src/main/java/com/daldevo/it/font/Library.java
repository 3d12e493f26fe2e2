/*
 * One FreeType library (FT_Library): its faces open and close under this object's monitor. When
 * FreeType is built without its own LCD filter, lcdWeights holds the five filter taps that
 * FontApi.renderGlyph applies to LCD renders itself (null for none).
 */
package com.daldevo.it.font;

public final class Library {
    /** the FT_Library */
    final long handle;
    volatile byte[] lcdWeights;

    Library(long handle) {
        this.handle = handle;
    }
}
