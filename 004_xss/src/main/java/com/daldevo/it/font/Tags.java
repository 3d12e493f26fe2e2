/*
 * Packs four characters into an int tag, first character in the high byte, as sfnt table tags
 * and FreeType's encoding tags are built.
 */
package com.daldevo.it.font;

public final class Tags {
    private Tags() {
    }

    public static int make(char a, char b, char c, char d) {
        return (a & 0xFF) << 24 | (b & 0xFF) << 16 | (c & 0xFF) << 8 | d & 0xFF;
    }
}
