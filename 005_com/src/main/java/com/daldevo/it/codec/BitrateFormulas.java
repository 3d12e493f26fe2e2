package com.daldevo.it.codec;

/**
 * Rate estimates per quantizer index and bit depth (8 / 10 / 12), and setup of
 * context tables from {@link BlockBuffers}.
 */
public final class BitrateFormulas {

    public static final int BASE_SHIFT = 6;

    /** Right shift applied after scaling by {@link #scaleTable} and {@link #gainShiftTable}. */
    public static final int    MAX_SHIFT  = 7;

    public static final int MODE_ZERO       = 0;
    public static final int MODE_ONE        = 1;
    public static final int MODE_TWO        = 2;
    public static final int MODE_THREE      = 3;
    public static final int MODE_FOUR       = 4;
    public static final int MODE_FIVE       = 5;
    public static final int MODE_SIX        = 6;


    public static final int BLOCK_SHORT = 0;
    public static final int BLOCK_LONG      = 0;
    public static final int BLOCK_START     = 1;
    public static final int MAX_GAIN      = 10;

    /**
     * Rows are band groups j and columns are i; a nonzero entry enables that table build.
     * copyCoefficients never reads row 0.
     */
    private static final int[][] bandMaskShort = {{1, 1, 1, 1}, {1, 1, 0, 0}, {0, 0, 1, 0}};
    private static final int[][] bandMaskLong = {{1, 1, 1, 1}, {1, 1, 0, 0}, {0, 0, 1, 0}, {0, 1, 1, 1}};
    /**
     * Row 0 serves the short bands and row 1 the long bands; entry j picks the
     * BlockBuffers.scanTable slot.
     */
    private static final int[][] bandSlotMap = {{0, 3, 2, 0}, {0, 5, 4, 1}};
    /**
     * 16 entries, so gainIndex must lie in [0, 15].
     */
    private static final int[] gainShiftTable = {64, 32, 32, 32, 24, 16, 12, 12, 8, 8, 4, 4, 2, 2, 1, 0};
    /**
     * 7 entries, so scaleIndex must lie in [0, 6].
     */
    private static final int[] scaleTable = {160, 160, 160, 160, 192, 208, 224};

    private BitrateFormulas() { }

    /**
     * Combines {@code weight * value}, shifted down by 9 bits, with {@code offset * 128}.
     * @param value first factor
     * @param weight second factor
     * @param offset additive term, scaled by 128
     * @return combined value
     */
    public static long combineEnergy(long value, long weight, long offset) {
        // Example: weight 1024 and value 3 give 3072 >> 9 = 6, and offset 2 adds 256, for 262.
        return MathUtil.roundShift(weight * value, 9) + offset * 128;
    }

    /**
     * Rate for a quantizer index. The squared quantizer value is scaled by a slope
     * chosen by {@code mode}, optionally adjusted when {@code tuning} is {@code 10},
     * and shifted down for 10- and 12-bit depths.
     * @param bitDepth 8, 10 or 12
     * @param mode slope selector
     * @param qIndex quantizer index
     * @param tuning adjustment selector
     * @return rate, at least 1, or -1 for an unsupported bit depth
     */
    public static int bitsForLevel(int bitDepth, int mode, int qIndex, int tuning) {
        int ra0 = Quantizer.lookupDc(qIndex, 0, bitDepth);
        // Squared in long so large quantizer values cannot overflow int.
        long rate = (long) ra0 * ra0;
        // Mode 0 takes the high slope, modes 2 and 3 the middle one, and every other mode the low
        // one. The double product is truncated toward zero.
        if (mode == 0) {
            rate = (long) (rate * slopeHigh(ra0));
        } else if (mode == 2 || mode == 3) {
            rate = (long) (rate * slopeMid(ra0));
        } else {
            rate = (long) (rate * slopeLow(ra0));
        }
        // Factor (clamp((255 - qIndex) * 3 / 4, 0, 72) + 128) / 128: qIndex 255 gives 1.0, and
        // qIndex 159 or lower reaches the cap of 200 / 128 = 1.5625.
        if (tuning == 10) {
            rate = (long) ((double) rate
                * (MathUtil.clamp((255 - qIndex) * 3 / 4, 0, 72) + 128) / 128.0);
        }
        // 12-bit rates drop 8 bits and 10-bit rates drop 4, with 8-bit left as is.
        switch (bitDepth) {
            case 12 -> rate = MathUtil.roundShift(rate, 8);
            case 10 -> rate = MathUtil.roundShift(rate, 4);
            case 8  -> { /* as-is */ }
            default -> { return -1; }
        }
        // A non-positive rate becomes 1, and rates beyond int are capped at Integer.MAX_VALUE.
        return rate > 0 ? (int) Math.min(rate, Integer.MAX_VALUE) : 1;
    }

    private static double slopeLow(int q) { return 3.2 + 0.0015 * q; }
    private static double slopeMid(int q) { return 3.25 + 0.0015 * q; }
    private static double slopeHigh(int q) { return 3.3 + 0.0015 * q; }

    /**
     * Rate from {@link #bitsForLevel}, scaled by {@link #scaleTable} and
     * {@link #gainShiftTable} when {@code enable} is set, {@code suppress} is not and
     * {@code adjust} is nonzero.
     * @param qIndex quantizer index
     * @param bitDepth 8, 10 or 12
     * @param mode slope selector
     * @param scaleIndex index into {@link #scaleTable}
     * @param gainIndex index into {@link #gainShiftTable}
     * @param adjust nonzero to allow the scaling
     * @param suppress disables the scaling
     * @param enable enables the scaling
     * @param tuning adjustment selector
     * @return estimated rate, at least 1
     */
    public static int computeRate(int qIndex, int bitDepth, int mode, int scaleIndex, int gainIndex, int adjust,
                                    boolean suppress, boolean enable, int tuning) {
        // For an unsupported depth this is -1, which stays non-positive and comes back as 1 from
        // the final floor.
        long rate = bitsForLevel(bitDepth, mode, qIndex, tuning);
        if (enable && !suppress && adjust != 0) {
            // Example: rate 1000 with scaleIndex 4 (192) gives 1000 * 192 >> 7 = 1500, and
            // gainIndex 0 (64) adds 1500 * 64 >> 7 = 750, for 2250.
            long ra0 = (rate * scaleTable[scaleIndex]) >> MAX_SHIFT;
            rate = ra0 + ((ra0 * gainShiftTable[gainIndex]) >> MAX_SHIFT);
        }
        return rate > 0 ? (int) Math.min(rate, Integer.MAX_VALUE) : 1;
    }

    /**
     * Builds the tables in {@code counts} from {@code buffers} for the bands
     * enabled in {@link #bandMaskLong} and {@link #bandMaskShort}.
     * @param counts tables to fill
     * @param buffers source buffers
     */
    public static void copyCoefficients(EntropyCounts counts, BlockBuffers buffers) {
        for (int i = 0; i < 4; i++) {
            for (int j = 1; j < 4; j++) {
                if (bandMaskLong[j][i] != 0) {
                    RangeMath.buildProbTable(
                            counts.mapCounts[j][i],
                            buffers.segmentContext[j][i],
                            0,
                            BlockBuffers.scanTable[bandSlotMap[1][j]]);
                }
            }
            for (int j = 1; j < 3; j++) {
                if (bandMaskShort[j][i] != 0) {
                    for (int k = 0; k < 13; k++) {
                        RangeMath.buildProbTable(
                                counts.levelCounts[j][i][k],
                                buffers.paletteContext[j][i][k],
                                0,
                                BlockBuffers.scanTable[bandSlotMap[0][j]]);
                    }
                }
            }
        }
    }

    /**
     * Builds the tables in a {@link CoefficientContexts} bundle from {@code buffers}.
     *
     * <p>Two steps:
     * <ol>
     *   <li>For each t ∈ [0..6]: build tableB entries from
     *       buffers.txContext{D..J}.</li>
     *   <li>For each t ∈ [0..4]: build tableA entries from
     *       buffers.{coefBase, eobContext, levelContext, dcContext,
     *       refContext, levelContextHalf}.</li>
     * </ol>
     * @param contexts tables to fill
     * @param buffers source buffers
     * @param passes number of second-index entries to fill, capped at 2
     */
    public static void copyContextTables(CoefficientContexts contexts,
            BlockBuffers buffers, int passes) {
        // Passes beyond 2 are ignored, and zero or negative passes fill nothing.
        int passCount = Math.min(passes, 2);

        for (int t = 0; t < 7; t++) {
            for (int c = 0; c < passCount; c++) {
                PartitionCounts counts = contexts.tableB[t][c];
                for (int u = 0; u < 2; u++) {
                    // t 6 and any higher value fall to txContextJ.
                    int[] counts2 = switch (t) {
                        case 0 -> buffers.txContextD[c][u];
                        case 1 -> buffers.txContextE[c][u];
                        case 2 -> buffers.txContextF[c][u];
                        case 3 -> buffers.txContextG[c][u];
                        case 4 -> buffers.txContextH[c][u];
                        case 5 -> buffers.txContextI[c][u];
                        default -> buffers.txContextJ[c][u];
                    };
                    RangeMath.buildProbTable(
                            counts.partitionCounts[u], counts2, 0, null);
                }
            }
        }

        for (int t = 0; t < 5; t++) {
            for (int c = 0; c < passCount; c++) {
                SymbolCounts counts = contexts.tableA[t][c];

                for (int j = 0; j < 13; j++) {
                    RangeMath.buildProbTable(
                            counts.yModeCounts[j], buffers.coefBase[t][j], 0, null);
                }
                for (int j = 0; j < 4; j++) {
                    RangeMath.buildProbTable(
                            counts.uvModeCounts[j], buffers.eobContext[t][c][j], 0, null);
                }
                for (int j = 0; j < 42; j++) {
                    RangeMath.buildProbTable(
                            counts.mvCounts[j], buffers.levelContext[t][c][j], 0, null);
                }
                // Must follow the build above, since these entries are derived from entries 0 to
                // 3. Entry 4 is cleared, entry 5 adds scaleToQ9(1), and entries 6 and 7 hold
                // consecutive differences.
                for (int j = 0; j < 42; j++) {
                    counts.mvCounts[j][4] = 0;
                    counts.mvCounts[j][5] =
                            counts.mvCounts[j][1] + RangeMath.scaleToQ9(
                                    1) - counts.mvCounts[j][0];
                    counts.mvCounts[j][6] = counts.mvCounts[j][2] - counts.mvCounts[j][1];
                    counts.mvCounts[j][7] = counts.mvCounts[j][3] - counts.mvCounts[j][2];
                }
                for (int j = 0; j < 9; j++) {
                    RangeMath.buildProbTable(
                            counts.compoundCounts[j], buffers.dcContext[t][c][j], 0, null);
                }
                for (int j = 0; j < 3; j++) {
                    RangeMath.buildProbTable(
                            counts.refCounts[j], buffers.refContext[c][j], 0, null);
                }
                // For arr {a, b, c, d}, entries 0 to 11 are a, b, c, then d+a, d+b, d+c, up to
                // 3d+c, and entry 12 is 4d.
                for (int j = 0; j < 21; j++) {
                    int[] arr = new int[4];
                    int u;
                    int v = 0;
                    RangeMath.buildProbTable(
                            arr, buffers.levelContextHalf[Math.min(t, 3)][c][j], 0, null);
                    for (u = 0; u < 3 * 4; u += 3) {
                        int w;
                        for (w = 0; w < 3; w++) {
                            counts.coefCounts[j][u + w] = v + arr[w];
                        }
                        // After the inner loop w is 3, so arr[3] is the step added per group.
                        v += arr[w];
                    }
                    counts.coefCounts[j][u] = v;
                }

                // Must run after the fill above. Entry 13 copies entry 0 and entries 14 to 25 hold
                // consecutive differences, so each row needs at least 26 entries.
                for (int j = 0; j < 21; j++) {
                    counts.coefCounts[j][13] = counts.coefCounts[j][0];
                    for (int u = 1; u <= 12; u++) {
                        counts.coefCounts[j][u + 12 + 1] =
                                counts.coefCounts[j][u] - counts.coefCounts[j][u - 1];
                    }
                }
            }
        }
    }
}
