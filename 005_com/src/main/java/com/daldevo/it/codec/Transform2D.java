/*
 * Runs a separable forward transform on residual blocks. Each forwardTxfmKind entry calls
 * runTransform, which builds TxfmParams through setupTxfmParams: a one-dimensional kind per
 * direction, stage shifts and stage ranges from the tables here. forwardTxfmBlock then transforms
 * every column into tmp and every row of tmp into out. Residuals are shorts read with a stride;
 * coefficients are ints written column by column. The Cropped entries run the full size and then
 * zero or repack out so only a smaller corner remains; the class keeps no fields besides its
 * tables.
 */
package com.daldevo.it.codec;

/**
 * 二维正变换：把时域残差块变换为频域系数。
 */
public final class Transform2D {

    /**
     * TXFM_SHIFTS entries are indexed by txSize. forwardTxfmBlock negates shifts[0] before the
     * column pass, shifts[1] after it, and shifts[2] after the row pass. computeRoundOffsets also
     * adds shifts[0] and shifts[1] to the stage ranges.
     */
    private static final byte[] SHIFT_0 = {2, 0, 0};
    private static final byte[] SHIFT_1 = {2, -1, 0};
    private static final byte[] SHIFT_2 = {2, -2, 0};
    private static final byte[] SHIFT_3 = {2, -4, 0};
    /**
     * SHIFT_4, SHIFT_11 and SHIFT_17 are the only rows with a zero first shift, and SHIFT_4,
     * SHIFT_11 and SHIFT_12 the only rows with a nonzero last shift.
     */
    private static final byte[] SHIFT_4 = {0, -2, -2};
    private static final byte[] SHIFT_5 = {2, -1, 0};
    private static final byte[] SHIFT_6 = {2, -1, 0};
    private static final byte[] SHIFT_7 = {2, -2, 0};
    private static final byte[] SHIFT_8 = {2, -2, 0};
    private static final byte[] SHIFT_9 = {2, -4, 0};
    private static final byte[] SHIFT_10 = {2, -4, 0};
    private static final byte[] SHIFT_11 = {0, -2, -2};
    private static final byte[] SHIFT_12 = {2, -4, -2};
    private static final byte[] SHIFT_13 = {2, -1, 0};
    private static final byte[] SHIFT_14 = {2, -1, 0};
    private static final byte[] SHIFT_15 = {2, -2, 0};
    private static final byte[] SHIFT_16 = {2, -2, 0};
    private static final byte[] SHIFT_17 = {0, -2, 0};
    private static final byte[] SHIFT_18 = {2, -4, 0};

    /** 每个变换尺寸的分阶段移位。 */
    static final byte[][] TXFM_SHIFTS = {
            SHIFT_0, SHIFT_1, SHIFT_2, SHIFT_3, SHIFT_4,
            SHIFT_5, SHIFT_6, SHIFT_7, SHIFT_8, SHIFT_9,
            SHIFT_10, SHIFT_11, SHIFT_12, SHIFT_13, SHIFT_14,
            SHIFT_15, SHIFT_16, SHIFT_17, SHIFT_18
    };

    /** 按宽、高索引的列变换参数。 */
    static final byte[][] TXFM_ROW_ADDS = {
            {13, 13, 13, 0, 0},
            {13, 13, 13, 12, 0},
            {13, 13, 13, 12, 13},
            {0, 13, 13, 12, 13},
            {0, 0, 13, 12, 13}
    };

    /** 按宽、高索引的行变换参数。 */
    static final byte[][] TXFM_COL_ADDS = {
            {13, 13, 12, 0, 0},
            {13, 13, 13, 12, 0},
            {13, 13, 12, 13, 12},
            {0, 12, 13, 12, 11},
            {0, 0, 12, 11, 10}
    };

    /** 各一维变换类型的阶段范围表，见 TX_TYPE_TABLE。 */
    private static final byte[] ROW_TABLE_0 = {0, 2, 3, 3};

    /**
     * Entries are halved, rounded up, into colBase or rowBase before computeRoundOffsets adds
     * shifts and bitDepth.
     */
    private static final byte[] ROW_TABLE_1 = {0, 2, 4, 5, 5, 5};
    private static final byte[] ROW_TABLE_2 = {0, 2, 4, 6, 7, 7, 7, 7};
    private static final byte[] ROW_TABLE_3 = {0, 2, 4, 6, 8, 9, 9, 9, 9, 9};
    private static final byte[] ROW_TABLE_4 = {0, 2, 4, 6, 8, 10, 11, 11, 11, 11, 11, 11};
    private static final byte[] ROW_TABLE_5 = {0, 2, 4, 3, 3, 3, 3};
    private static final byte[] ROW_TABLE_6 = {0, 0, 1, 3, 3, 5, 5, 5};
    private static final byte[] ROW_TABLE_7 = {0, 0, 1, 3, 3, 5, 5, 7, 7, 7};
    private static final byte[] ROW_TABLE_8 = {1};
    private static final byte[] ROW_TABLE_9 = {2};
    private static final byte[] ROW_TABLE_10 = {3};
    private static final byte[] ROW_TABLE_11 = {4};
    /**
     * Indexed by the one-dimensional kind numbers used in applyTxfm, 0..11; only the first colLen
     * or rowLen entries of a row are read, and rows 8..11 hold one entry each.
     */
    private static final byte[][] TX_TYPE_TABLE = {
            ROW_TABLE_0, ROW_TABLE_1, ROW_TABLE_2, ROW_TABLE_3, ROW_TABLE_4, ROW_TABLE_5,
            ROW_TABLE_6, ROW_TABLE_7, ROW_TABLE_8, ROW_TABLE_9, ROW_TABLE_10, ROW_TABLE_11
    };

    private Transform2D() {
    }

    /** 按 txfm_type 分派一维正变换。 */
    static void applyTxfm(int txType, int[] in, int inOff, int[] out, int outOff, byte[] stageShifts) {
        // The kind number comes from TX_KIND_TABLE and also selects the TX_TYPE_TABLE row; any
        // value outside 0..11 throws.
        switch (txType) {
            case 0:
                Transform1D.dct4(in, inOff, out, outOff, stageShifts);
                break;
            case 1:
                Transform1D.dct8(in, inOff, out, outOff, stageShifts);
                break;
            case 2:
                Transform1D.dct16(in, inOff, out, outOff, stageShifts);
                break;
            case 3:
                Transform1D.dct32(in, inOff, out, outOff, stageShifts);
                break;
            case 4:
                Transform1D.dct64(in, inOff, out, outOff, stageShifts);
                break;
            case 5:
                Transform1D.adst4(in, inOff, out, outOff, stageShifts);
                break;
            case 6:
                Transform1D.adst8(in, inOff, out, outOff, stageShifts);
                break;
            case 7:
                Transform1D.adst16(in, inOff, out, outOff, stageShifts);
                break;
            case 8:
                Transform1D.identity4(in, inOff, out, outOff, stageShifts);
                break;
            case 9:
                Transform1D.identity8(in, inOff, out, outOff, stageShifts);
                break;
            case 10:
                Transform1D.identity16(in, inOff, out, outOff, stageShifts);
                break;
            case 11:
                Transform1D.identity32(in, inOff, out, outOff, stageShifts);
                break;
            default:
                throw new IllegalArgumentException("invalid txfm_type " + txType);
        }
    }

    /** 计算列/行各阶段的范围。 */
    public static void computeRoundOffsets(byte[] colOffsets, byte[] rowOffsets,
                                           TxfmUtil.TxfmParams params, int bitDepth) {
        byte[] shifts = params.shifts;
        // Both loops stop at 12 to fit the 12-byte arrays; with colBase 2, shifts {2, -1, 0} and
        // bitDepth 8 a column entry is 2 + 2 + 8 + 1 = 13, and a row entry with rowBase 3 is 3 + 2
        // - 1 + 8 + 1 = 13.
        for (int idx = 0; idx < params.colLen && idx < 12; idx++) {
            colOffsets[idx] = (byte) (params.colBase[idx] + shifts[0] + bitDepth + 1);
        }
        for (int idx = 0; idx < params.rowLen && idx < 12; idx++) {
            rowOffsets[idx] = (byte) (params.rowBase[idx] + shifts[0] + shifts[1] + bitDepth + 1);
        }
    }

    /** 完整的 2D 正变换（时域残差 → 系数）。 */
    static void forwardTxfmBlock(short[] residual, int residualOff, int[] out, int outOff, int stride,
                                 TxfmUtil.TxfmParams params, int[] tmp, int bitDepth) {
        int width = TxTables.TX_WIDTH[params.txSize];
        int height = TxTables.TX_HEIGHT[params.txSize];
        byte[] shifts = params.shifts;
        // Width and height come from txSize; rectScale only decides whether the extra row scaling
        // applies.
        int rectScale = TxfmUtil.rectScale(width, height);

        byte[] colOffsets = new byte[12];
        byte[] rowOffsets = new byte[12];
        // Stage ranges are recomputed per block from params and bitDepth and passed to each
        // one-dimensional call.
        computeRoundOffsets(colOffsets, rowOffsets, params, bitDepth);

        int colShift = params.colShift;
        int rowShift = params.rowShift;
        int colTxType = params.colTxType;
        int rowTxType = params.rowTxType;
        // 列变换
        int[] colIn = new int[height];
        int[] colOut = new int[height];
        // Each column writes height entries of tmp, so tmp holds the whole intermediate block
        // before any row is transformed.
        for (int col = 0; col < width; col++) {
            // flipUD reads residual rows bottom-up; flipLR later mirrors the column's position
            // in tmp. tmp is width-major and needs width*height ints.
            if (params.flipUD == 0) {
                for (int row = 0; row < height; row++) {
                    colIn[row] = residual[residualOff + row * stride + col];
                }
            } else {
                for (int row = 0; row < height; row++) {
                    colIn[row] = residual[residualOff + (height - row - 1) * stride + col];
                }
            }
            TxfmUtil.roundShiftArray(colIn, 0, height, -shifts[0]);
            applyTxfm(colTxType, colIn, 0, colOut, colShift, colOffsets);
            TxfmUtil.roundShiftArray(colOut, 0, height, -shifts[1]);
            if (params.flipLR == 0) {
                for (int row = 0; row < height; row++) {
                    tmp[row * width + col] = colOut[row];
                }
            } else {
                for (int row = 0; row < height; row++) {
                    // With flipLR, column 0 of an 8-wide block is stored at position 7.
                    tmp[row * width + (width - col - 1)] = colOut[row];
                }
            }
        }

        // Sized for the widest row; only the first width entries are used per row.
        int[] rowOut = new int[64];
        // 行变换
        for (int row = 0; row < height; row++) {
            // Row r of tmp starts at r * width, so the row pass reads it in place.
            applyTxfm(rowTxType, tmp, row * width, rowOut, rowShift, rowOffsets);
            TxfmUtil.roundShiftArray(rowOut, 0, width, -shifts[2]);
            // Only when rectScale is 1 or -1 are rows scaled by 5793 / 4096 with rounding; the
            // long product keeps large coefficients from overflowing int.
            if (Math.abs(rectScale) == 1) {
                for (int col = 0; col < width; col++) {
                    rowOut[col] = TxfmUtil.roundShift(rowOut[col] * 5793L, 12);
                }
            }
            // out is column-major with height as stride: for width 8 and height 4, row 1, column 2
            // lands at 2 * 4 + 1 = 9.
            for (int col = 0; col < width; col++) {
                out[outOff + col * height + row] = rowOut[col];
            }
        }
    }

    /** 按给定尺寸和类型配置参数并执行一次完整正变换。 */
    private static void runTransform(int txSize, short[] residual, int residualOff, int[] out, int outOff,
                                     int stride, int txType, int bitDepth, int bufSize) {
        // bufSize must be at least width * height for txSize, since forwardTxfmBlock fills tmp up
        // to that size; a fresh buffer and params are made on every call.
        int[] tmp = new int[bufSize];
        TxfmUtil.TxfmParams params = new TxfmUtil.TxfmParams();
        setupTxfmParams(txType, txSize, params);
        forwardTxfmBlock(residual, residualOff, out, outOff, stride, params, tmp, bitDepth);
    }

    /* txSize 5 */
    public static void forwardTxfmKind5(short[] residual, int residualOff, int[] out, int outOff,
                                        int stride, int txType, int bitDepth) {
        // Each entry fixes txSize and the scratch size; out needs room after outOff for every
        // coefficient forwardTxfmBlock writes.
        runTransform(5, residual, residualOff, out, outOff, stride, txType, bitDepth, 32);
    }

    /* txSize 6 */
    public static void forwardTxfmKind6(short[] residual, int residualOff, int[] out, int outOff,
                                        int stride, int txType, int bitDepth) {
        runTransform(6, residual, residualOff, out, outOff, stride, txType, bitDepth, 32);
    }

    /* txSize 7 */
    public static void forwardTxfmKind7(short[] residual, int residualOff, int[] out, int outOff,
                                        int stride, int txType, int bitDepth) {
        runTransform(7, residual, residualOff, out, outOff, stride, txType, bitDepth, 128);
    }

    /* txSize 8 */
    public static void forwardTxfmKind8(short[] residual, int residualOff, int[] out, int outOff,
                                        int stride, int txType, int bitDepth) {
        runTransform(8, residual, residualOff, out, outOff, stride, txType, bitDepth, 128);
    }

    /* txSize 9 */
    public static void forwardTxfmKind9(short[] residual, int residualOff, int[] out, int outOff,
                                        int stride, int txType, int bitDepth) {
        runTransform(9, residual, residualOff, out, outOff, stride, txType, bitDepth, 512);
    }

    /* txSize 10 */
    public static void forwardTxfmKind10(short[] residual, int residualOff, int[] out, int outOff,
                                         int stride, int txType, int bitDepth) {
        runTransform(10, residual, residualOff, out, outOff, stride, txType, bitDepth, 512);
    }

    /* txSize 13 */
    public static void forwardTxfmKind13(short[] residual, int residualOff, int[] out, int outOff,
                                         int stride, int txType, int bitDepth) {
        runTransform(13, residual, residualOff, out, outOff, stride, txType, bitDepth, 64);
    }

    /* txSize 14 */
    public static void forwardTxfmKind14(short[] residual, int residualOff, int[] out, int outOff,
                                         int stride, int txType, int bitDepth) {
        runTransform(14, residual, residualOff, out, outOff, stride, txType, bitDepth, 64);
    }

    /* txSize 15 */
    public static void forwardTxfmKind15(short[] residual, int residualOff, int[] out, int outOff,
                                         int stride, int txType, int bitDepth) {
        runTransform(15, residual, residualOff, out, outOff, stride, txType, bitDepth, 256);
    }

    /* txSize 16 */
    public static void forwardTxfmKind16(short[] residual, int residualOff, int[] out, int outOff,
                                         int stride, int txType, int bitDepth) {
        runTransform(16, residual, residualOff, out, outOff, stride, txType, bitDepth, 256);
    }

    /* txSize 0 */
    public static void forwardTxfmKind0(short[] residual, int residualOff, int[] out, int outOff,
                                        int stride, int txType, int bitDepth) {
        runTransform(0, residual, residualOff, out, outOff, stride, txType, bitDepth, 16);
    }

    /* txSize 1 */
    public static void forwardTxfmKind1(short[] residual, int residualOff, int[] out, int outOff,
                                        int stride, int txType, int bitDepth) {
        runTransform(1, residual, residualOff, out, outOff, stride, txType, bitDepth, 64);
    }

    /* txSize 2 */
    public static void forwardTxfmKind2(short[] residual, int residualOff, int[] out, int outOff,
                                        int stride, int txType, int bitDepth) {
        runTransform(2, residual, residualOff, out, outOff, stride, txType, bitDepth, 256);
    }

    /* txSize 3 */
    public static void forwardTxfmKind3(short[] residual, int residualOff, int[] out, int outOff,
                                        int stride, int txType, int bitDepth) {
        runTransform(3, residual, residualOff, out, outOff, stride, txType, bitDepth, 1024);
    }

    /* txSize 4 — 被裁剪为 32x32 */
    public static void forwardTxfmKind4Cropped(short[] residual, int residualOff, int[] out, int outOff,
                                               int stride, int txType, int bitDepth) {
        // Treats out as 64-entry runs and needs 4096 entries after outOff: runs 0..31 lose their
        // upper 32 entries, entries 2048..4095 are cleared, and runs 1..31 are then packed to a
        // stride of 32, so the kept corner fills the first 1024 entries.
        runTransform(4, residual, residualOff, out, outOff, stride, txType, bitDepth, 4096);
        for (int row = 0; row < 32; row++) {
            java.util.Arrays.fill(out, outOff + row * 64 + 32, outOff + row * 64 + 64, 0);
        }
        java.util.Arrays.fill(out, outOff + 2048, outOff + 2048 + 2048, 0);
        for (int row = 1; row < 32; row++) {
            // Packing goes upward from run 1: run r moves from r * 64 to r * 32, which never
            // overwrites a run not yet moved; run 1 goes from 64 to 32.
            System.arraycopy(out, outOff + row * 64, out, outOff + row * 32, 32);
        }
    }

    /* txSize 11 — 被裁剪为 32x32 */
    public static void forwardTxfmKind11Cropped(short[] residual, int residualOff, int[] out, int outOff,
                                                int stride, int txType, int bitDepth) {
        // Same packing as the txSize 4 entry with a 2048-int scratch, but nothing past entry 2048
        // is cleared.
        runTransform(11, residual, residualOff, out, outOff, stride, txType, bitDepth, 2048);
        for (int row = 0; row < 32; row++) {
            java.util.Arrays.fill(out, outOff + row * 64 + 32, outOff + row * 64 + 64, 0);
        }
        for (int row = 1; row < 32; row++) {
            System.arraycopy(out, outOff + row * 64, out, outOff + row * 32, 32);
        }
    }

    /* txSize 12 — 只保留前 1024 个输出 */
    public static void forwardTxfmKind12Cropped(short[] residual, int residualOff, int[] out, int outOff,
                                                int stride, int txType, int bitDepth) {
        runTransform(12, residual, residualOff, out, outOff, stride, txType, bitDepth, 2048);
        // No packing here: entries 1024..2047 are zeroed and the first 1024 stay as computed.
        java.util.Arrays.fill(out, outOff + 1024, outOff + 1024 + 1024, 0);
    }

    /* txSize 17 — 被裁剪为 16 行 × 32 */
    public static void forwardTxfmKind17Cropped(short[] residual, int residualOff, int[] out, int outOff,
                                                int stride, int txType, int bitDepth) {
        // Only 16 runs of 64 are trimmed and packed, leaving 16 runs of 32 in the first 512
        // entries.
        runTransform(17, residual, residualOff, out, outOff, stride, txType, bitDepth, 1024);
        for (int row = 0; row < 16; row++) {
            java.util.Arrays.fill(out, outOff + row * 64 + 32, outOff + row * 64 + 64, 0);
        }
        for (int row = 1; row < 16; row++) {
            System.arraycopy(out, outOff + row * 64, out, outOff + row * 32, 32);
        }
    }

    /* txSize 18 — 只保留前 512 个输出 */
    public static void forwardTxfmKind18Cropped(short[] residual, int residualOff, int[] out, int outOff,
                                                int stride, int txType, int bitDepth) {
        runTransform(18, residual, residualOff, out, outOff, stride, txType, bitDepth, 1024);
        // Entries 512..1023 are zeroed and the first 512 stay as computed.
        java.util.Arrays.fill(out, outOff + 512, outOff + 512 + 512, 0);
    }

    /** 清零并填充 colBase/rowBase 数组。 */
    private static void clearAndFillLevels(TxfmUtil.TxfmParams params) {
        // Both base arrays are fully cleared first, so no entry from an earlier setup survives.
        java.util.Arrays.fill(params.colBase, (byte) 0);
        java.util.Arrays.fill(params.rowBase, (byte) 0);
        byte[] colTable = TX_TYPE_TABLE[params.colTxType];
        int colLen = params.colLen;
        for (int idx = 0; idx < colLen && idx < 12; idx++) {
            // Each base is half the table entry rounded up: an entry of 5 gives 3.
            params.colBase[idx] = (byte) (colTable[idx] + 1 >> 1);
        }
        byte[] rowTable = TX_TYPE_TABLE[params.rowTxType];
        int rowLen = params.rowLen;
        for (int idx = 0; idx < rowLen && idx < 12; idx++) {
            // Row bases also add the last column entry read, colTable[colLen - 1], so colLen must
            // be at least 1; for column entry 5 and row entry 4, (5 + 4 + 1) >> 1 = 5.
            params.rowBase[idx] = (byte) (colTable[colLen - 1] + rowTable[idx] + 1 >> 1);
        }
    }

    /**
     * 根据变换类型和尺寸配置 TxfmParams。
     *
     * @param txType 变换类型
     * @param txSize 变换尺寸 0..18
     * @param params 要填充的输出
     */
    public static void setupTxfmParams(int txType, int txSize, TxfmUtil.TxfmParams params) {
        params.txSize = txSize;
        TxfmUtil.initParams(txType, params);
        int colTypeIdx = TxTables.TYPE_COL_IDX[txType];
        int rowTypeIdx = TxTables.TYPE_ROW_IDX[txType];
        int wIdx = TxfmUtil.widthIndex(txSize);
        int hIdx = TxfmUtil.heightIndex(txSize);
        // shifts is the shared static row, not a copy, so writing into params.shifts changes
        // TXFM_SHIFTS for every later call.
        params.shifts = TXFM_SHIFTS[txSize];
        // Both lookups use [wIdx][hIdx]: TXFM_ROW_ADDS supplies colShift and TXFM_COL_ADDS
        // supplies rowShift.
        params.colShift = TXFM_ROW_ADDS[wIdx][hIdx];
        params.rowShift = TXFM_COL_ADDS[wIdx][hIdx];
        // The column kind is chosen by hIdx and the row kind by wIdx, since a column has height
        // samples and a row width samples.
        params.colTxType = TxfmUtil.TX_KIND_TABLE[hIdx][colTypeIdx];
        // 13 表示该方向没有可用的一维变换
        if (params.colTxType == 13) {
            // A kind of 13 is rejected here before TX_KIND_LEN would be indexed with it.
            throw new IllegalArgumentException(
                    "tx_type " + txType + " has no column transform at tx_size " + txSize);
        }
        params.rowTxType = TxfmUtil.TX_KIND_TABLE[wIdx][rowTypeIdx];
        if (params.rowTxType == 13) {
            throw new IllegalArgumentException(
                    "tx_type " + txType + " has no row transform at tx_size " + txSize);
        }
        // Lengths are read only after both kinds pass the check, and clearAndFillLevels runs last
        // because it reads both kinds and both lengths.
        params.colLen = TxfmUtil.TX_KIND_LEN[params.colTxType];
        params.rowLen = TxfmUtil.TX_KIND_LEN[params.rowTxType];
        clearAndFillLevels(params);
    }

}
