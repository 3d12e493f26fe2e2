/*
 * Recognises a PFB (printer font binary) file: a Type 1 font cut into segments, each headed by
 * 0x80, a type (1 ASCII, 2 binary, 3 end) and a little-endian length.
 */
package com.daldevo.it.font;

public final class PfbFiles {
    private PfbFiles() {
    }

    public static boolean isPfb(byte[] data) {
        return data.length >= 6 && (data[0] & 0xFF) == 0x80 && data[1] == 1;
    }
}
