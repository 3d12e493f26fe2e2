/*
 * The bytes a face was opened from, the analog of FreeType's memory FT_Stream.
 */
package com.daldevo.it.font;

public final class FontFile {
    private final byte[] data;

    FontFile(byte[] data) {
        this.data = data;
    }

    public byte[] data() {
        return data;
    }
}
