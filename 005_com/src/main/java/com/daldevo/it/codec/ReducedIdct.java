/*
 * Computes reduced inverse transforms of an 8x8 coefficient block in place: idct8x8 yields a 4x4
 * result, idctHalf a 2x2 result and idctDcOnly a single sample. The first two run a column pass
 * into workspace and then a row pass back into block, mapping results to 0 to 255 with
 * ScaleFactors.lookupClamp. Results keep the block's row stride of 8: block[0..3] through
 * block[24..27] for idct8x8, and block[0], block[1], block[8], block[9] for idctHalf.
 */
package com.daldevo.it.codec;

public final class ReducedIdct {
    private static final long FIX_1730 = 1730L;
    private static final long FIX_4176 = 4176L;
    private static final long FIX_4926 = 4926L;
    private static final long FIX_5906 = 5906L;
    private static final long FIX_6967 = 6967L;
    private static final long FIX_8697 = 8697L;
    private static final long FIX_10426 = 10426L;
    private static final long FIX_11893 = 11893L;
    private static final long FIX_17799 = 17799L;
    private static final long FIX_29692 = 29692L;

    private ReducedIdct() {
    }

    /**
     * The column pass reads rows 0, 1, 2, 3, 5, 6 and 7 and writes four workspace rows. Column 4
     * is skipped because the row pass never reads workspace column 4.
     */
    public static void idct8x8(int[] block, int[] workspace) {
        for (int col = 0; col < 8; col++) {
            if (col == 4) {
                continue;
            }
            // Shortcut when every other coefficient this pass reads is zero: all four outputs are
            // the first coefficient shifted left by 2.
            if (block[col + 8] == 0
                    && block[col + 16] == 0
                    && block[col + 24] == 0
                    && block[col + 40] == 0
                    && block[col + 48] == 0
                    && block[col + 56] == 0) {
                int dcval = block[col] << 2;
                workspace[col] = dcval;
                workspace[col + 8] = dcval;
                workspace[col + 16] = dcval;
                workspace[col + 24] = dcval;
                continue;
            }

            // The even part is the first coefficient scaled by 2^14, plus or minus a weighted sum
            // of rows 2 and 6. The odd part is two weighted sums of rows 1, 3, 5 and 7. Products
            // are taken as long so they do not overflow int.
            long tmp0 = ((long) block[col]) << 14;
            long tmp2 = block[col + 16] * 15137L + block[col + 48] * -6270L;
            long tmp10 = tmp0 + tmp2;
            long tmp12 = tmp0 - tmp2;

            long z1 = block[col + 56];
            long z2 = block[col + 40];
            long z3 = block[col + 24];
            long z4 = block[col + 8];
            long tmp4 = z1 * -1730L + z2 * FIX_11893 + z3 * -17799L + z4 * FIX_8697;
            long tmp5 = z1 * -4176L + z2 * -4926L + z3 * 7373L + z4 * 20995L;

            // Outputs 0 and 3 use tmp10 ± tmp5, and outputs 1 and 2 use tmp12 ± tmp4, each passed
            // to InverseDct.roundShift with 12.
            workspace[col] = (int) InverseDct.roundShift(tmp10 + tmp5, 12);
            workspace[col + 24] = (int) InverseDct.roundShift(tmp10 - tmp5, 12);
            workspace[col + 8] = (int) InverseDct.roundShift(tmp12 + tmp4, 12);
            workspace[col + 16] = (int) InverseDct.roundShift(tmp12 - tmp4, 12);
        }

        // The row pass applies the same sums along each of the four workspace rows, using
        // roundShift by 19, or by 5 in the shortcut, before lookupClamp.
        for (int row = 0; row < 4; row++) {
            int base = row * 8;
            if (workspace[base + 1] == 0
                    && workspace[base + 2] == 0
                    && workspace[base + 3] == 0
                    && workspace[base + 5] == 0
                    && workspace[base + 6] == 0
                    && workspace[base + 7] == 0) {
                // lookupClamp turns results in -128 to 127 into 0 to 255 and saturates values
                // outside that range, so no separate level shift is needed.
                int dcval = ScaleFactors.lookupClamp((int) InverseDct.roundShift(workspace[base], 5));
                block[base] = dcval;
                block[base + 1] = dcval;
                block[base + 2] = dcval;
                block[base + 3] = dcval;
                continue;
            }

            long tmp0 = ((long) workspace[base]) << 14;
            long tmp2 = workspace[base + 2] * 15137L + workspace[base + 6] * -6270L;
            long tmp10 = tmp0 + tmp2;
            long tmp12 = tmp0 - tmp2;

            long z1 = workspace[base + 7];
            long z2 = workspace[base + 5];
            long z3 = workspace[base + 3];
            long z4 = workspace[base + 1];
            long tmp4 = z1 * -1730L + z2 * FIX_11893 + z3 * -17799L + z4 * FIX_8697;
            long tmp5 = z1 * -4176L + z2 * -4926L + z3 * 7373L + z4 * 20995L;

            block[base] = ScaleFactors.lookupClamp((int) InverseDct.roundShift(tmp10 + tmp5, 19));
            block[base + 3] = ScaleFactors.lookupClamp((int) InverseDct.roundShift(tmp10 - tmp5, 19));
            block[base + 1] = ScaleFactors.lookupClamp((int) InverseDct.roundShift(tmp12 + tmp4, 19));
            block[base + 2] = ScaleFactors.lookupClamp((int) InverseDct.roundShift(tmp12 - tmp4, 19));
        }
    }

    /**
     * Uses only rows and columns 0, 1, 3, 5 and 7. The first output is the DC term scaled by 2^15
     * plus the weighted odd sum, and the second is the same minus it. roundShift uses 13 in the
     * column pass and 20 in the row pass.
     */
    public static void idctHalf(int[] block, int[] workspace) {
        for (int col = 0; col < 8; col++) {
            // The row pass reads only odd columns and column 0, so columns 2, 4 and 6 are not
            // computed.
            if (col == 2 || col == 4 || col == 6) {
                continue;
            }
            if (block[col + 8] == 0
                    && block[col + 24] == 0
                    && block[col + 40] == 0
                    && block[col + 56] == 0) {
                int dcval = block[col] << 2;
                workspace[col] = dcval;
                workspace[col + 8] = dcval;
                continue;
            }

            long tmp10 = ((long) block[col]) << 15;
            long tmp12 = block[col + 56] * -5906L
                    + block[col + 40] * FIX_6967
                    + block[col + 24] * -10426L
                    + block[col + 8] * FIX_29692;

            workspace[col] = (int) InverseDct.roundShift(tmp10 + tmp12, 13);
            workspace[col + 8] = (int) InverseDct.roundShift(tmp10 - tmp12, 13);
        }

        for (int row = 0; row < 2; row++) {
            int base = row * 8;
            if (workspace[base + 1] == 0
                    && workspace[base + 3] == 0
                    && workspace[base + 5] == 0
                    && workspace[base + 7] == 0) {
                int dcval = ScaleFactors.lookupClamp((int) InverseDct.roundShift(workspace[base], 5));
                block[base] = dcval;
                block[base + 1] = dcval;
                continue;
            }

            long tmp10 = ((long) workspace[base]) << 15;
            long tmp12 = workspace[base + 7] * -5906L
                    + workspace[base + 5] * FIX_6967
                    + workspace[base + 3] * -10426L
                    + workspace[base + 1] * FIX_29692;

            block[base] = ScaleFactors.lookupClamp((int) InverseDct.roundShift(tmp10 + tmp12, 20));
            block[base + 1] = ScaleFactors.lookupClamp((int) InverseDct.roundShift(tmp10 - tmp12, 20));
        }
    }

    /**
     * Uses only block[0]: roundShift by 3, then lookupClamp, ignoring every other coefficient.
     */
    public static void idctDcOnly(int[] block) {
        block[0] = ScaleFactors.lookupClamp((int) InverseDct.roundShift(block[0], 3));
    }
}
