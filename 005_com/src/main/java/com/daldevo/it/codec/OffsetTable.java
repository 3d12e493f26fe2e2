package com.daldevo.it.codec;

/**
 * Where each CDF of the encoder's table ({@link PartitionHelper#cdfs}) starts, by its context.
 * The arguments are the context indexes dav1d reads the same CDFs with.
 */
final class OffsetTable {

    // Coefficient CDFs.
    private static final int EOB_BIN_16 = 0;
    private static final int EOB_BIN_32 = 32;
    private static final int EOB_BIN_64 = 64;
    private static final int EOB_BIN_128 = 96;
    private static final int EOB_BIN_256 = 128;
    private static final int EOB_BIN_512 = 192;
    private static final int EOB_BIN_1024 = 224;
    private static final int EOB_BASE_TOK = 256;
    private static final int BASE_TOK = 416;
    private static final int BR_TOK = 2056;
    private static final int EOB_HI_BIT = 2728;
    private static final int TXB_SKIP = 2948;
    private static final int DC_SIGN = 3078;
    // Mode CDFs.
    private static final int UV_MODE = 3138;
    private static final int PARTITION = 3554;
    private static final int CFL_ALPHA = 3874;
    private static final int TXTP_INTRA1 = 3970;
    private static final int TXTP_INTRA2 = 4178;
    private static final int ANGLE_DELTA = 4498;
    private static final int PAL_SZ = 4594;
    private static final int COLOR_MAP = 4706;
    private static final int TXSZ = 5266;
    private static final int TXTP_INTER3 = 5346;
    private static final int TXPART = 5398;
    private static final int PAL_Y = 5446;
    private static final int KF_Y_MODE = 5494;
    /** The intra block copy vector components, 64 entries each. */
    private static final int DMV = 6190;

    private OffsetTable() {
    }

    /** Partition symbol of a level (0 = 128x128) in context 0..3. */
    static int partitionCtx(int level, int ctx) {
        return PARTITION + (level * 4 + ctx) * 16;
    }

    /** Key-frame luma mode, by the above and left mode contexts. */
    static int yModeCtx(int above, int left) {
        return KF_Y_MODE + (above * 5 + left) * 16;
    }

    /** Chroma mode, by whether CfL is allowed and the luma mode. */
    static int uvModeCtx(int cflAllowed, int yMode) {
        return UV_MODE + (cflAllowed * 13 + yMode) * 16;
    }

    /** Angle delta of directional mode {@code mode + 1}. */
    static int angleDeltaCtx(int mode) {
        return ANGLE_DELTA + mode * 8;
    }

    static int cflAlphaCtx(int ctx) {
        return CFL_ALPHA + ctx * 16;
    }

    /** Transform split flag of category {@code category} in context {@code ctx}. */
    static int txfmSplitCtx(int category, int ctx) {
        return TXPART + (category * 3 + ctx) * 2;
    }

    /** Transform depth of a block whose largest transform has max side {@code maxMinus1 + 1}. */
    static int txDepthCtx(int maxMinus1, int ctx) {
        return TXSZ + (maxMinus1 * 3 + ctx) * 4;
    }

    /** Reduced intra set transform type, by the square size below and the luma mode. */
    static int intraTxTypeCtx(int min, int yMode) {
        return TXTP_INTRA2 + (min * 13 + yMode) * 8;
    }

    /** Transform type of the intra set with one-dimensional DCTs, by square size and luma mode. */
    static int intraTxType1Ctx(int min, int yMode) {
        return TXTP_INTRA1 + (min * 13 + yMode) * 8;
    }

    /** Transform type (DCT or identity) of an intra block copy block, by square size. */
    static int interTxTypeCtx(int min) {
        return TXTP_INTER3 + min * 2;
    }

    /** All-zero flag of coefficient category {@code qLevel} in context {@code ctx}. */
    static int allZeroCtx(int qLevel, int ctx) {
        return TXB_SKIP + (qLevel * 13 + ctx) * 2;
    }

    static int eobPt16Ctx(int chroma, int oneD) {
        return EOB_BIN_16 + (chroma * 2 + oneD) * 8;
    }

    static int eobPt32Ctx(int chroma, int oneD) {
        return EOB_BIN_32 + (chroma * 2 + oneD) * 8;
    }

    static int eobPt64Ctx(int chroma, int oneD) {
        return EOB_BIN_64 + (chroma * 2 + oneD) * 8;
    }

    static int eobPt128Ctx(int chroma, int oneD) {
        return EOB_BIN_128 + (chroma * 2 + oneD) * 8;
    }

    static int eobPt256Ctx(int chroma, int oneD) {
        return EOB_BIN_256 + (chroma * 2 + oneD) * 16;
    }

    static int eobPt512Ctx(int chroma) {
        return EOB_BIN_512 + chroma * 16;
    }

    static int eobPt1024Ctx(int chroma) {
        return EOB_BIN_1024 + chroma * 16;
    }

    /** The bit below the top of an end-of-block position in class {@code eobBits}. */
    static int eobExtraCtx(int qLevel, int chroma, int eobBits) {
        return EOB_HI_BIT + ((qLevel * 2 + chroma) * 11 + eobBits) * 2;
    }

    /** Base level of the last coefficient; contexts follow 4 entries apart. */
    static int coeffBaseEobCtx(int qLevel, int chroma, int ctx) {
        return EOB_BASE_TOK + ((qLevel * 2 + chroma) * 4 + ctx) * 4;
    }

    /** Base level of the other coefficients; contexts follow 4 entries apart. */
    static int coeffBaseCtx(int qLevel, int chroma, int ctx) {
        return BASE_TOK + ((qLevel * 2 + chroma) * 41 + ctx) * 4;
    }

    /** Range of a coefficient over 2; contexts follow 4 entries apart. */
    static int coeffBrCtx(int qLevel, int chroma, int ctx) {
        return BR_TOK + ((qLevel * 2 + chroma) * 21 + ctx) * 4;
    }

    static int dcSignCtx(int chroma, int ctx) {
        return DC_SIGN + (chroma * 3 + ctx) * 2;
    }

    /** Luma palette flag, by block size context and neighbours' palettes. */
    static int paletteYModeCtx(int sizeCtx, int ctx) {
        return PAL_Y + (sizeCtx * 3 + ctx) * 2;
    }

    /** Palette size of a plane (0 luma, 1 chroma), by block size context. */
    static int paletteSizeCtx(int plane, int sizeCtx) {
        return PAL_SZ + (plane * 7 + sizeCtx) * 8;
    }

    /** Palette colour index, by plane, palette size minus 2 and neighbour context. */
    static int paletteColorCtx(int plane, int sizeMinus2, int ctx) {
        return COLOR_MAP + ((plane * 7 + sizeMinus2) * 5 + ctx) * 8;
    }

    /** Intra block copy vector sign of an axis (0 rows, 1 columns). */
    static int mvSignCtx(int axis) {
        return DMV + axis * 64 + 54;
    }

    static int mvClassCtx(int axis) {
        return DMV + axis * 64;
    }

    static int mvClass0Ctx(int axis) {
        return DMV + axis * 64 + 32;
    }

    /** Bit {@code bit} of a vector magnitude in a class above 0. */
    static int mvBitCtx(int axis, int bit) {
        return DMV + axis * 64 + 34 + bit * 2;
    }
}
