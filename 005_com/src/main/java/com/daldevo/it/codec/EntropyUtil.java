package com.daldevo.it.codec;

/**
 * Coefficient context helpers of the encoder's rate estimates ({@link CoefUtil},
 * {@link CoefficientContexts}), over the padded level map of a transform block: one column of
 * {@code height + 4} magnitudes per coefficient column, coefficients numbered column by column
 * ({@code bhl} = log2 of the coded height). After libaom's txb_common.h (Copyright (c) 2017,
 * Alliance for Open Media, BSD 2 Clause License and Alliance for Open Media Patent License 1.0),
 * with the base contexts the decoder reads ({@link Tables#magTable}).
 */
final class EntropyUtil {

    /** The first end-of-block position of each end-of-block class. */
    static final int[] BUCKET_BASES = {0, 1, 2, 3, 5, 9, 17, 33, 65, 129, 257, 513};

    /** Padding after each column of the level map. */
    static final int PAD = 4;

    private EntropyUtil() {
    }

    /** log2 of the coded height (at most 32) of a transform size. */
    static int widthShift(int txSize) {
        return Math.min(TxTables.HEIGHT_LOG2[txSize], 5);
    }

    /** The coded width (at most 32) of a transform size. */
    static int heightShift(int txSize) {
        return Math.min(TxTables.TX_WIDTH[txSize], 32);
    }

    /** The position of coefficient {@code index} in the padded level map. */
    static int neighborOffset(int index, int bhl) {
        return index + ((index >> bhl) << 2);
    }

    /**
     * The sum of the neighbours' magnitudes (each at most 3) that the base context depends on:
     * the next row and column and, by transform class (0 two-dimensional, 1 horizontal, 2
     * vertical), three more along the transform.
     */
    static int sumNeighbors(byte[] levels, int pos, int bhl, int txClass) {
        int stride = (1 << bhl) + PAD;
        int mag = clip3(levels[pos + 1]) + clip3(levels[pos + stride]);
        switch (txClass) {
            case 0 -> mag += clip3(levels[pos + stride + 1]) + clip3(levels[pos + 2]) + clip3(levels[pos + 2 * stride]);
            case 2 -> mag += clip3(levels[pos + 2]) + clip3(levels[pos + 3]) + clip3(levels[pos + 4]);
            default -> mag += clip3(levels[pos + 2 * stride]) + clip3(levels[pos + 3 * stride])
                    + clip3(levels[pos + 4 * stride]);
        }
        return mag;
    }

    private static int clip3(byte level) {
        return Math.min(level & 0xFF, 3);
    }

    /** The base-level context of coefficient {@code index} from its neighbours' sum. */
    static int neighborContext(int stats, int index, int bhl, int txSize, int txClass) {
        if ((txClass | index) == 0) {
            return 0;
        }
        int ctx = Math.min((stats + 1) >> 1, 4);
        int row = index & ((1 << bhl) - 1);
        int col = index >> bhl;
        return switch (txClass) {
            case 0 -> {
                int rect = txSize >= 5 ? 1 : 0;
                yield ctx + Tables.magTable[rect + (txSize & rect)][Math.min(row, 4)][Math.min(col, 4)];
            }
            case 1 -> ctx + 26 + Math.min(col, 2) * 5;
            default -> ctx + 26 + Math.min(row, 2) * 5;
        };
    }

    /** The level context of a block: the magnitude sum, with the DC sign above it. */
    static int quantizeSum(int sum, int dc) {
        if (dc < 0) {
            return sum | 1 << 6;
        }
        return dc > 0 ? sum + (2 << 6) : sum;
    }
}
