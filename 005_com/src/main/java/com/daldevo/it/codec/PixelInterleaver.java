/*
 * Converts rows of Y, Cb and Cr samples to interleaved bytes, using fixed-point tables built once
 * in the static block. It can also interleave any set of planes without conversion. Red and blue
 * offsets are stored as rounded ints per chroma value. The two green terms stay unshifted as
 * longs, so they are summed before a single >> 16, and the rounding half is folded into CB_TO_G.
 */
package com.daldevo.it.codec;

public final class PixelInterleaver {
    private static final int PIXEL_GROUP = 16;
    private static final long HALF_ROUND = 0x8000L;

    private static final int[] CR_TO_R = new int[256];
    private static final int[] CB_TO_B = new int[256];
    private static final long[] CR_TO_G = new long[256];
    private static final long[] CB_TO_G = new long[256];

    static {
        long FIX_1_698 = 91881L;
        long FIX_2_102 = 116130L;
        long FIX_0_714 = 46802L;
        long FIX_0_344 = 22554L;
        // i and j move together, so each entry is indexed by the chroma sample itself, centred at
        // 128.
        for (int i = 0, j = 0; j <= 255; i++, j++) {
            long x = (long) i - 128;
            CR_TO_R[j] = (int) (((FIX_1_698 * x) + HALF_ROUND) >> 16);
            CB_TO_B[j] = (int) (((FIX_2_102 * x) + HALF_ROUND) >> 16);
            CR_TO_G[j] = (-FIX_0_714) * x;
            CB_TO_G[j] = ((-FIX_0_344) * x) + HALF_ROUND;
        }
    }

    private PixelInterleaver() {
    }

    /**
     * Writes R, G and B for each column, each clamped to 0 to 255. cb and cr must lie in 0 to 255
     * because they index the tables.
     */
    public static void toRgb(int[] yRow, int[] cbRow, int[] crRow, int count, byte[] dest, int destIndex) {
        for (int col = 0; col < count; col++) {
            int y = yRow[col];
            int cb = cbRow[col];
            int cr = crRow[col];
            dest[destIndex++] = (byte) ScaleFactors.clampByte(y + CR_TO_R[cr]);
            dest[destIndex++] = (byte) ScaleFactors.clampByte(y + (int) ((CB_TO_G[cb] + CR_TO_G[cr]) >> 16));
            dest[destIndex++] = (byte) ScaleFactors.clampByte(y + CB_TO_B[cb]);
        }
    }

    /**
     * Stores 255 minus each converted channel and copies the low byte of kRow as the fourth byte,
     * without clamping it.
     */
    public static void toRgba(int[] yRow, int[] cbRow, int[] crRow, int[] kRow, int count, byte[] dest, int destIndex) {
        for (int col = 0; col < count; col++) {
            int y = yRow[col];
            int cb = cbRow[col];
            int cr = crRow[col];
            dest[destIndex++] = (byte) ScaleFactors.clampByte(255 - (y + CR_TO_R[cr]));
            dest[destIndex++] = (byte) ScaleFactors.clampByte(255 - (y + (int) ((CB_TO_G[cb] + CR_TO_G[cr]) >> 16)));
            dest[destIndex++] = (byte) ScaleFactors.clampByte(255 - (y + CB_TO_B[cb]));
            dest[destIndex++] = (byte) kRow[col];
        }
    }

    /**
     * Writes rowStride columns, emitting every plane's value for one column before moving to the
     * next. Each value keeps only its low byte.
     */
    public static void interleave(int[][] planes, int rowStride, byte[] dest, int destIndex) {
        int count = planes.length;
        for (int col = 0; col < rowStride; col++) {
            for (int comp = 0; comp < count; comp++) {
                dest[destIndex++] = (byte) planes[comp][col];
            }
        }
    }
}
