package com.daldevo.it.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Literal-context lookup table and its indexing modes.
 *
 * <p>The 2048-byte table ({@code context_lut.bin}) holds one 512-byte row per context mode: the
 * first 256 bytes are indexed by the previous output byte, the next 256 by the byte before it.
 */
final class ContextLookup {

    static final int CONTEXT_LSB6 = 0;
    static final int CONTEXT_MSB6 = 1;
    static final int CONTEXT_UTF8 = 2;
    static final int CONTEXT_SIGNED = 3;

    static final int LUT_MODE_STRIDE = 1024 / 2; // 512

    private ContextLookup() {
    }

    private static final byte[] contextLut = loadContextLut();

    private static byte[] loadContextLut() {
        try (InputStream in = ContextLookup.class.getResourceAsStream("context_lut.bin")) {
            if (in == null) {
                throw new UncheckedIOException(new IOException("missing resource: context_lut.bin"));
            }
            byte[] data = in.readAllBytes();
            if (data.length != 2048) {
                throw new UncheckedIOException(
                        new IOException("context_lut.bin is " + data.length + " bytes, expected 2048"));
            }
            return data;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** LUT row offset of a literal context mode. */
    static int contextRowOffset(int mode) {
        return mode << 9;    // mode * LUT_MODE_STRIDE
    }

    /**
     * Literal context id from the previous two output bytes, for the given LUT mode.
     */
    static int literalContext(int prev1, int prev2, int offset) {
        return (contextLut[offset + (prev1 & 0xFF)] & 0xFF)
                | (contextLut[offset + 256 + (prev2 & 0xFF)] & 0xFF);
    }

    static int lutEntry(int index) {
        return contextLut[index] & 0xFF;
    }
}
