package com.daldevo.it.codec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * The VP8 tables {@link Vp8Encoder} codes with. The format's own tables (RFC 6386) are loaded once
 * from {@code vp8_tables.bin}; the bool coder's renormalisation steps are computed; the quantizer
 * bias and sharpening are the encoder's tuning.
 */
final class Vp8Tables {

    /** The DC quantizer step of each quantizer index. */
    static final int[] DC_TABLE = new int[128];
    /** The AC quantizer step of each quantizer index. */
    static final int[] AC_TABLE = new int[128];
    /** The default token probabilities, by plane type, band, context and tree node. */
    static final int[][][][] COEFF_PROBS = new int[4][8][3][11];
    /** The probabilities with which each token probability is updated. */
    static final int[][][][] COEFF_UPDATE_PROBS = new int[4][8][3][11];
    /** Key-frame 4x4 mode tree probabilities, by the above and the left block's mode. */
    static final int[][][] I4_MODE_PROBS = new int[10][10][9];
    /** Coefficient position of each zigzag index. */
    static final int[] ZIGZAG = new int[16];
    /** Band of each coefficient position, with a 17th entry for the position after the last. */
    static final int[] BANDS = new int[17];
    static final int[] CAT3_PROBS = new int[3];
    static final int[] CAT4_PROBS = new int[4];
    static final int[] CAT5_PROBS = new int[5];
    static final int[] CAT6_PROBS = new int[11];

    /**
     * Bool coder renormalisation, by range - 1 below 127: the shift that brings the range back to
     * 128 or more, and the shifted range - 1.
     */
    static final int[] NORM_SHIFT = new int[128];
    static final int[] NEW_RANGE = new int[128];

    /** Rounding bias of the quantizer, in 1/256, by plane type (luma, Y2, chroma), for DC and AC. */
    static final int[][] BIAS = {{96, 110}, {96, 108}, {110, 115}};
    /** Share of the quantizer step added to luma coefficients before quantizing, in 1/2048. */
    static final int[] FREQ_SHARPENING = {0, 30, 60, 90, 30, 60, 90, 90, 60, 90, 90, 90, 90, 90, 90, 90};

    static {
        try (InputStream in = Vp8Tables.class.getResourceAsStream("vp8_tables.bin")) {
            if (in == null) {
                throw new IOException("missing resource: vp8_tables.bin");
            }
            DataInputStream data = new DataInputStream(in);
            for (int i = 0; i < 128; i++) {
                DC_TABLE[i] = data.readUnsignedByte();
            }
            for (int i = 0; i < 128; i++) {
                AC_TABLE[i] = data.readUnsignedShort();
            }
            for (int[][][][] table : new int[][][][][] {COEFF_PROBS, COEFF_UPDATE_PROBS}) {
                for (int[][][] type : table) {
                    for (int[][] band : type) {
                        for (int[] context : band) {
                            read(data, context);
                        }
                    }
                }
            }
            for (int[][] above : I4_MODE_PROBS) {
                for (int[] left : above) {
                    read(data, left);
                }
            }
            read(data, ZIGZAG);
            for (int i = 0; i < 16; i++) {
                BANDS[i] = data.readUnsignedByte();
            }
            for (int[] table : new int[][] {CAT3_PROBS, CAT4_PROBS, CAT5_PROBS, CAT6_PROBS}) {
                read(data, table);
            }
            if (data.read() != -1) {
                throw new IOException("vp8_tables.bin has the wrong length");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (int range = 0; range < 128; range++) {
            int shift = 7 - (31 - Integer.numberOfLeadingZeros(range + 1));
            NORM_SHIFT[range] = shift;
            NEW_RANGE[range] = ((range + 1) << shift) - 1;
        }
    }

    private static void read(DataInputStream data, int[] into) throws IOException {
        for (int i = 0; i < into.length; i++) {
            into[i] = data.readUnsignedByte();
        }
    }

    private Vp8Tables() {
    }
}
