package com.daldevo.it.codec;

/**
 * Size and type tables of the 19 AV1 transform sizes (4x4, 8x8, 16x16, 32x32, 64x64, then 4x8,
 * 8x4, 8x16, 16x8, 16x32, 32x16, 32x64, 64x32, 4x16, 16x4, 8x32, 32x8, 16x64, 64x16) and the 16
 * transform types (DCT_DCT .. H_FLIPADST), as the AV1 specification numbers them.
 */
final class TxTables {

    /** Width and height in samples. */
    static final int[] TX_WIDTH = {4, 8, 16, 32, 64, 4, 8, 8, 16, 16, 32, 32, 64, 4, 16, 8, 32, 16, 64};
    static final int[] TX_HEIGHT = {4, 8, 16, 32, 64, 8, 4, 16, 8, 32, 16, 64, 32, 16, 4, 32, 8, 64, 16};

    /** log2 of width and height in samples. */
    static final int[] WIDTH_LOG2 = {2, 3, 4, 5, 6, 2, 3, 3, 4, 4, 5, 5, 6, 2, 4, 3, 5, 4, 6};
    static final int[] HEIGHT_LOG2 = {2, 3, 4, 5, 6, 3, 2, 4, 3, 5, 4, 6, 5, 4, 2, 5, 3, 6, 4};

    /**
     * The vertical (column) and horizontal (row) one-dimensional kind of each transform type:
     * 0 DCT, 1 ADST, 2 flipped ADST, 3 identity.
     */
    static final int[] TYPE_COL_IDX = {0, 1, 0, 1, 2, 0, 2, 1, 2, 3, 0, 3, 1, 3, 2, 3};
    static final int[] TYPE_ROW_IDX = {0, 0, 1, 1, 0, 2, 2, 2, 1, 3, 3, 0, 3, 1, 3, 2};

    private TxTables() {
    }
}
