/*
 * Computes a two-pass fixed-point 8x8 inverse transform on a row-major block. A column pass goes
 * from coeffs into work, then a row pass goes from work back into coeffs, with each final value
 * passed through ScaleFactors.lookupClamp. Both passes split their inputs into an even part
 * (indices 0, 2, 4, 6) and an odd part (1, 3, 5, 7). They combine these with integer multipliers
 * in long arithmetic and round with roundShift.
 */
package com.daldevo.it.codec;

public final class InverseDct {

    private InverseDct() {}

    /**
     * Integer multipliers shared by both passes; those without private are visible elsewhere in
     * the package.
     */
    private static final long COS_2446 = 2446;
    private static final long COS_3196 = 3196;
    private static final long COS_4433 = 4433;
    static final long COS_6270 = 6270;
    static final long COS_7373 = 7373;
    private static final long COS_9633 = 9633;
    private static final long COS_12299 = 12299;
    static final long COS_15137 = 15137;
    private static final long COS_16069 = 16069;
    private static final long COS_16819 = 16819;
    static final long COS_20995 = 20995;
    private static final long COS_25172 = 25172;

    /**
     * Even terms are shifted left by PASS1_SHIFT to match the scale of the multiplier products
     * they are added to; work keeps PASS_SHIFT extra low bits between passes.
     */
    static final int PASS1_SHIFT = 13;
    static final int PASS_SHIFT = 2;

    /**
     * Adds half the divisor before the arithmetic shift, so ties round up: roundShift(5, 1) = 3
     * and roundShift(-5, 1) = -2. shift must be at least 1.
     */
    static long roundShift(long value, int shift) {
        return (value + (1L << (shift - 1))) >> shift;
    }

    /**
     * coeffs supplies 64 inputs and receives 64 outputs, indexed row * 8 + col; work is scratch of
     * at least 64 ints, and its previous contents are overwritten.
     */
    public static void inverseTransform8x8(int[] coeffs, int[] work) {
        // Column pass: coeffs -> work
        for (int col = 0; col < 8; col++) {
            // A column with zeros below row 0 gives eight equal values, and dc << PASS_SHIFT
            // matches the full path: for 10, roundShift(10 << 13, 11) = 40 = 10 << 2.
            if (coeffs[8 + col] == 0 && coeffs[16 + col] == 0
                    && coeffs[24 + col] == 0 && coeffs[32 + col] == 0
                    && coeffs[40 + col] == 0 && coeffs[48 + col] == 0
                    && coeffs[56 + col] == 0) {
                int dc = coeffs[col] << PASS_SHIFT;
                for (int r = 0; r < 8; r++) {
                    work[r * 8 + col] = dc;
                }
                continue;
            }

            long v0 = coeffs[16 + col];
            long v1 = coeffs[48 + col];
            long v2 = (v0 + v1) * COS_4433;
            long v3 = v2 + v1 * (-COS_15137);
            long v4 = v2 + v0 * COS_6270;

            long v5 = coeffs[col];
            long v6 = coeffs[32 + col];
            long v7 = (v5 + v6) << PASS1_SHIFT;
            long v8 = (v5 - v6) << PASS1_SHIFT;

            long v9 = v7 + v4;
            long v10 = v7 - v4;
            long v11 = v8 + v3;
            long v12 = v8 - v3;

            // The odd part uses rows 7, 5, 3 and 1, sharing the product v21 between v30 and v31.
            long v13 = coeffs[56 + col];
            long v14 = coeffs[40 + col];
            long v15 = coeffs[24 + col];
            long v16 = coeffs[8 + col];
            long v17 = v13 + v16;
            long v18 = v14 + v15;
            long v19 = v13 + v15;
            long v20 = v14 + v16;

            long v21 = (v19 + v20) * COS_9633;
            long v22 = v13 * COS_2446;
            long v23 = v14 * COS_16819;
            long v24 = v15 * COS_25172;
            long v25 = v16 * COS_12299;
            long v26 = v17 * (-COS_7373);
            long v27 = v18 * (-COS_20995);
            long v28 = v19 * (-COS_16069);
            long v29 = v20 * (-COS_3196);

            long v30 = v28 + v21;
            long v31 = v29 + v21;

            long v32 = v22 + (v26 + v30);
            long v33 = v23 + (v27 + v31);
            long v34 = v24 + (v27 + v30);
            long v35 = v25 + (v26 + v31);

            // 13 − 2 = 11 removes the multiplier scale but leaves PASS_SHIFT bits for the row
            // pass.
            int shift = PASS1_SHIFT - PASS_SHIFT;

            // Outputs k and 7 − k are the sum and difference of one even term and one odd term.
            work[col] = (int) roundShift(v9 + v35, shift);
            work[56 + col] = (int) roundShift(v9 - v35, shift);
            work[8 + col] = (int) roundShift(v11 + v34, shift);
            work[48 + col] = (int) roundShift(v11 - v34, shift);
            work[16 + col] = (int) roundShift(v12 + v33, shift);
            work[40 + col] = (int) roundShift(v12 - v33, shift);
            work[24 + col] = (int) roundShift(v10 + v32, shift);
            work[32 + col] = (int) roundShift(v10 - v32, shift);
        }

        // 18 removes the 13-bit scale, the PASS_SHIFT bits from the column pass and 3 more bits.
        int shift = PASS_SHIFT + 16;

        // Row pass: work -> coeffs, clamped to the output range
        for (int row = 0; row < 8; row++) {
            int base = row * 8;

            // The row shortcut shifts by PASS_SHIFT + 3 = 5, which is 18 minus the 13 bits the
            // full path adds to work[base]. For 40, roundShift(40, 5) = 1, and the full path gives
            // roundShift(40 << 13, 18) = 1 as well.
            if (work[base + 1] == 0 && work[base + 2] == 0
                    && work[base + 3] == 0 && work[base + 4] == 0
                    && work[base + 5] == 0 && work[base + 6] == 0
                    && work[base + 7] == 0) {
                int clamped = ScaleFactors.lookupClamp(
                        (int) roundShift(work[base], PASS_SHIFT + 3));
                for (int c = 0; c < 8; c++) {
                    coeffs[base + c] = clamped;
                }
                continue;
            }

            long v0 = work[base + 2];
            long v1 = work[base + 6];
            long v2 = (v0 + v1) * COS_4433;
            long v3 = v2 + v1 * (-COS_15137);
            long v4 = v2 + v0 * COS_6270;

            long v5 = (long) work[base] + work[base + 4];
            v5 <<= PASS1_SHIFT;
            long v6 = (long) work[base] - work[base + 4];
            v6 <<= PASS1_SHIFT;

            long v7 = v5 + v4;
            long v8 = v5 - v4;
            long v9 = v6 + v3;
            long v10 = v6 - v3;

            long v11 = work[base + 7];
            long v12 = work[base + 5];
            long v13 = work[base + 3];
            long v14 = work[base + 1];
            long v15 = v11 + v14;
            long v16 = v12 + v13;
            long v17 = v11 + v13;
            long v18 = v12 + v14;

            long v19 = (v17 + v18) * COS_9633;
            long v20 = v11 * COS_2446;
            long v21 = v12 * COS_16819;
            long v22 = v13 * COS_25172;
            long v23 = v14 * COS_12299;
            long v24 = v15 * (-COS_7373);
            long v25 = v16 * (-COS_20995);
            long v26 = v17 * (-COS_16069);
            long v27 = v18 * (-COS_3196);

            long v28 = v26 + v19;
            long v29 = v27 + v19;
            long v30 = v20 + (v24 + v28);
            long v31 = v21 + (v25 + v29);
            long v32 = v22 + (v25 + v28);
            long v33 = v23 + (v24 + v29);

            coeffs[base] = ScaleFactors.lookupClamp((int) roundShift(v7 + v33, shift));
            coeffs[base + 7] = ScaleFactors.lookupClamp((int) roundShift(v7 - v33, shift));
            coeffs[base + 1] = ScaleFactors.lookupClamp((int) roundShift(v9 + v32, shift));
            coeffs[base + 6] = ScaleFactors.lookupClamp((int) roundShift(v9 - v32, shift));
            coeffs[base + 2] = ScaleFactors.lookupClamp((int) roundShift(v10 + v31, shift));
            coeffs[base + 5] = ScaleFactors.lookupClamp((int) roundShift(v10 - v31, shift));
            coeffs[base + 3] = ScaleFactors.lookupClamp((int) roundShift(v8 + v30, shift));
            coeffs[base + 4] = ScaleFactors.lookupClamp((int) roundShift(v8 - v30, shift));
        }
    }

}
