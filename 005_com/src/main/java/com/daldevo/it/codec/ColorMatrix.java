package com.daldevo.it.codec;

/**
 * Fixed-point colour-space conversion matrix.
 *
 * <p>The luma scale is applied as {@code value / 65536} to a 16-bit luma
 * sample; the chroma coefficients and the luma offset are in 1/64 units,
 * and the result is shifted right by 6.
 *
 * <h2>How YUV→RGB conversion uses this matrix</h2>
 *
 * <pre>
 *   yTerm = (Y * lumaScale >>> 16) + lumaOffset
 *   Cb    = U - 128   (as signed byte)
 *   Cr    = V - 128   (as signed byte)
 *   out0  = clamp((yTerm + blueFromU * Cb) >> 6)
 *   out1  = clamp((yTerm - (greenFromU * Cb + greenFromV * Cr)) >> 6)
 *   out2  = clamp((yTerm + redFromV * Cr) >> 6)
 * </pre>
 *
 * <p>Cb and Cr are computed as signed {@code byte} values.
 */
public final class ColorMatrix {

    // -----------------------------------------------------------------------
    // Coefficient fields
    // -----------------------------------------------------------------------

    /** Blue  += blueFromU  * (Cb as signed byte). */
    final int blueFromU;
    /** Green -= greenFromU * Cb. */
    final int greenFromU;
    /** Green -= greenFromV * Cr. */
    final int greenFromV;
    /** Red   += redFromV   * Cr. */
    final int redFromV;
    /** Luminance scale factor applied before the chroma terms. */
    final int lumaScale;
    /** Luminance offset added after lumaScale multiplication. */
    final int lumaOffset;

    /**
     * Both factories end here with the four chroma coefficients in canonical order.
     */
    private ColorMatrix(int lumaScale, int lumaOffset,
                        int blueFromU, int greenFromU,
                        int greenFromV, int redFromV) {
        // All fields are final, so the shared static instances never change after class
        // initialisation.
        this.blueFromU  = blueFromU;
        this.greenFromU = greenFromU;
        this.greenFromV = greenFromV;
        this.redFromV   = redFromV;
        // lumaScale must stay below 32768 so that 65535 * lumaScale fits in int; the matrices here
        // use at most 0x4A3B. With lumaScale 0x3FC0 and offset 0x20, luma 65535 gives 16319 + 32 =
        // 16351, which is 255 after >> 6, and 0 gives 32 >> 6 = 0.
        this.lumaScale  = lumaScale;
        this.lumaOffset = lumaOffset;
    }

    /**
     * Creates a direct-orientation matrix.
     *
     * @param lumaScale  luminance scale
     * @param lumaOffset luminance offset
     * @param blueFromU  blue coefficient for Cb
     * @param greenFromU green coefficient for Cb
     * @param greenFromV green coefficient for Cr
     * @param redFromV   red coefficient for Cr
     */
    private static ColorMatrix newDirect(int lumaScale, int lumaOffset,
                                         int blueFromU, int greenFromU,
                                         int greenFromV, int redFromV) {
        return new ColorMatrix(lumaScale, lumaOffset, blueFromU, greenFromU, greenFromV, redFromV);
    }

    /**
     * Creates a swapped-orientation matrix.
     * The chroma coefficients are accepted in reverse order; they are
     * stored internally in the canonical blueFromU / greenFromU / greenFromV
     * / redFromV order.
     *
     * @param lumaScale  luminance scale
     * @param lumaOffset luminance offset
     * @param redFromV   coefficient stored as redFromV
     * @param greenFromV coefficient stored as greenFromV
     * @param greenFromU coefficient stored as greenFromU
     * @param blueFromU  coefficient stored as blueFromU
     */
    private static ColorMatrix newSwapped(int lumaScale, int lumaOffset,
                                          int redFromV, int greenFromV,
                                          int greenFromU, int blueFromU) {
        // Given the same arguments as newDirect, this exchanges blueFromU with redFromV and
        // greenFromU with greenFromV. A swapped matrix applied to (U, V) therefore writes what the
        // direct one writes for (V, U), with bytes 0 and 2 exchanged.
        return new ColorMatrix(lumaScale, lumaOffset, blueFromU, greenFromU, greenFromV, redFromV);
    }

    // -----------------------------------------------------------------------
    // Predefined matrices  (matrix1 … matrix6)
    // -----------------------------------------------------------------------

    /** Matrix 1 — direct orientation. */
    public static final ColorMatrix matrixOneDirect =
        newDirect(0x4A35, -0x488, 0x80, 0x19, 0x34, 0x66);

    /** Matrix 1 — swapped orientation; same coefficients as {@link #matrixOneDirect}. */
    public static final ColorMatrix matrixOneSwapped =
        newSwapped(0x4A35, -0x488, 0x80, 0x19, 0x34, 0x66);

    /** Matrix 2 — direct orientation. */
    public static final ColorMatrix matrixTwoDirect =
        newDirect(0x3FC0, 0x20, 0x71, 0x16, 0x2E, 0x5A);

    /** Matrix 2 — swapped orientation; same coefficients as {@link #matrixTwoDirect}. */
    public static final ColorMatrix matrixTwoSwapped =
        newSwapped(0x3FC0, 0x20, 0x71, 0x16, 0x2E, 0x5A);

    /** Matrix 3 — direct orientation, same luma scale and offset as Matrix 1. */
    public static final ColorMatrix matrixThreeDirect =
        newDirect(0x4A35, -0x488, 0x80, 0x0E, 0x22, 0x73);

    /** Matrix 3 — swapped orientation; same coefficients as {@link #matrixThreeDirect}. */
    public static final ColorMatrix matrixThreeSwapped =
        newSwapped(0x4A35, -0x488, 0x80, 0x0E, 0x22, 0x73);

    /** Matrix 4 — direct orientation, same luma scale and offset as Matrix 2. */
    public static final ColorMatrix matrixFourDirect =
        newDirect(0x3FC0, 0x20, 0x77, 0x0C, 0x1E, 0x65);

    /** Matrix 4 — swapped orientation; same coefficients as {@link #matrixFourDirect}. */
    public static final ColorMatrix matrixFourSwapped =
        newSwapped(0x3FC0, 0x20, 0x77, 0x0C, 0x1E, 0x65);

    /** Matrix 5 — direct orientation with luma offset -0x488. */
    public static final ColorMatrix matrixFiveDirect =
        newDirect(0x4A3B, -0x488, 0x80, 0x0C, 0x2A, 0x6B);

    /** Matrix 5 — swapped orientation; same coefficients as {@link #matrixFiveDirect}. */
    public static final ColorMatrix matrixFiveSwapped =
        newSwapped(0x4A3B, -0x488, 0x80, 0x0C, 0x2A, 0x6B);

    /** Matrix 6 — direct orientation, same luma scale and offset as Matrix 4. */
    public static final ColorMatrix matrixSixDirect =
        newDirect(0x3FC0, 0x20, 0x78, 0x0B, 0x25, 0x5E);

    /** Matrix 6 — swapped orientation; same coefficients as {@link #matrixSixDirect}. */
    public static final ColorMatrix matrixSixSwapped =
        newSwapped(0x3FC0, 0x20, 0x78, 0x0B, 0x25, 0x5E);
}
