package com.daldevo.it.codec;

/**
 * Set-up and rounding helpers of the two-dimensional transform in {@link Transform2D}, after
 * libaom 3.6.0's av1_txfm.h / av1_fwd_txfm2d.c (Copyright (c) 2016, Alliance for Open Media,
 * BSD 2 Clause License and Alliance for Open Media Patent License 1.0).
 */
final class TxfmUtil {

    /**
     * The one-dimensional transform kind (0..4 DCT 4..64, 5..7 ADST 4..16, 8..11 identity 4..32,
     * 13 none) by log2 size minus 2 and {@link TxTables#TYPE_COL_IDX} kind.
     */
    static final int[][] TX_KIND_TABLE = {
            {0, 5, 5, 8},
            {1, 6, 6, 9},
            {2, 7, 7, 10},
            {3, 13, 13, 11},
            {4, 13, 13, 13},
    };

    /** Stages of each kind. */
    static final int[] TX_KIND_LEN = {4, 6, 8, 10, 12, 7, 8, 10, 1, 1, 1, 1};

    /** The configuration of one two-dimensional transform. */
    static final class TxfmParams {
        int txSize;
        /** 1 to flip the rows upside down, 1 to flip the columns left to right. */
        int flipUD;
        int flipLR;
        /** Shifts before the column pass, after it and after the row pass. */
        byte[] shifts;
        /** Cosine precisions of the column and row passes. */
        int colShift;
        int rowShift;
        int colTxType;
        int rowTxType;
        int colLen;
        int rowLen;
        /** Bit growth of each stage of the column and row passes. */
        final byte[] colBase = new byte[12];
        final byte[] rowBase = new byte[12];
    }

    private TxfmUtil() {
    }

    /** Sets the flips of {@code txType}: flipped ADST runs upside down or right to left. */
    static void initParams(int txType, TxfmParams params) {
        params.flipUD = TxTables.TYPE_COL_IDX[txType] == 2 ? 1 : 0;
        params.flipLR = TxTables.TYPE_ROW_IDX[txType] == 2 ? 1 : 0;
    }

    /** log2 of the width in samples, less 2. */
    static int widthIndex(int txSize) {
        return TxTables.WIDTH_LOG2[txSize] - 2;
    }

    static int heightIndex(int txSize) {
        return TxTables.HEIGHT_LOG2[txSize] - 2;
    }

    /** log2 of width over height: 0 square, 1 or 2 wide, -1 or -2 tall. */
    static int rectScale(int width, int height) {
        return Integer.numberOfTrailingZeros(width) - Integer.numberOfTrailingZeros(height);
    }

    /** {@code value / 2^bit} rounded, for {@code bit >= 1}. */
    static int roundShift(long value, int bit) {
        return (int) ((value + (1L << (bit - 1))) >> bit);
    }

    /**
     * Shifts {@code len} values right by {@code bit} with rounding, or left by {@code -bit} with
     * the result held to the int range.
     */
    static void roundShiftArray(int[] values, int off, int len, int bit) {
        if (bit > 0) {
            for (int i = 0; i < len; i++) {
                values[off + i] = roundShift(values[off + i], bit);
            }
        } else if (bit < 0) {
            for (int i = 0; i < len; i++) {
                values[off + i] = Math.clamp((long) values[off + i] << -bit, Integer.MIN_VALUE,
                        Integer.MAX_VALUE);
            }
        }
    }
}
