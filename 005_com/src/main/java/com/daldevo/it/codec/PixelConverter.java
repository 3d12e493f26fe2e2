package com.daldevo.it.codec;

/**
 * Colour conversion and row-processing helpers.
 *
 * <p>YUV→RGB conversion uses colour matrices with fixed-point
 * arithmetic ({@link ColorMatrix}).
 */
public final class PixelConverter {

    /**
     * The class holds only static helpers and the reciprocal table, so it is never instantiated.
     */
    private PixelConverter() {}

    // -----------------------------------------------------------------------
    // Scalar helpers
    // -----------------------------------------------------------------------

    /** Clamps a value to a minimum of 0 without branching. */
    static int clampNonNegative(int value) { return -(value >= 0 ? 1 : 0) & value; }
    /** Clamps a value to a maximum of 255 without branching. */
    static int clampMaxByte(int value)     { return (-(value >= 255 ? 1 : 0) | value) & 0xFF; }
    /** Combines {@link #clampNonNegative} and {@link #clampMaxByte}. */
    static int clampByte(int value)        { return clampMaxByte(clampNonNegative(value)); }

    // -----------------------------------------------------------------------
    // Per-pixel YUV→RGB write helpers
    // -----------------------------------------------------------------------

    /**
     * Converts one YUV triple (16-bit Y, 8-bit U and V) and writes three
     * colour bytes to {@code dst[dstOff .. dstOff+2]}.
     */
    private static void writeYuvPixel(int y, int u, int v,
                                      byte[] dst, int dstOff, ColorMatrix m) {
        // Y arrives as a 16-bit value. With lumaScale 0x4A35 and offset -0x488, Y = 65535 gives
        // 18996 - 1160 = 17836; shifted right by 6 that is 278, which clamps to 255. Y = 4112
        // (8-bit 16) gives 1191 - 1160 = 31; shifted right by 6 that is 0.
        int yTerm = (y * m.lumaScale >>> 16) + m.lumaOffset;
        // The double cast maps u in 0..255 to u - 128 in -128..127. For example, u = 200 gives
        // (byte) 200 = -56, minus 128 is -184, which wraps to 72. Only the low 8 bits of u count,
        // so wider chroma must be reduced to 8 bits before this call.
        byte cb   = (byte) ((byte) u - 128);
        byte cr   = (byte) ((byte) v - 128);
        // All terms stay in 1/64 units until the final shift. One chroma term reaches at most 128
        // * 0x80 = 16384, which is 256 after the shift, so the clamp has to absorb overshoot in
        // both directions.
        int r = yTerm + cr * m.redFromV;
        int g = yTerm - (cb * m.greenFromU + cr * m.greenFromV);
        int b = yTerm + cb * m.blueFromU;
        // Byte 0 receives the blueFromU term and byte 2 the redFromV term; callers that add alpha
        // put it at byte 3. clampByte floors negatives at 0 first, because clampMaxByte alone
        // would wrap a negative value through the 0xFF mask.
        dst[dstOff    ] = (byte) clampByte(b >> 6);
        dst[dstOff + 1] = (byte) clampByte(g >> 6);
        dst[dstOff + 2] = (byte) clampByte(r >> 6);
    }

    /** 8-bit Y value scaled to 16-bit range (multiply by 257). */
    static void writeScaledYuvPixel(int y, int u, int v,
                                    byte[] dst, int dstOff, ColorMatrix m) {
        // Multiplying by 257 copies the byte into both halves, so 255 becomes exactly 65535 and 0
        // stays 0.
        writeYuvPixel(y * 0x101, u, v, dst, dstOff, m);
    }

    /**
     * 10-bit Y, U and V source.
     * Y is expanded from 10-bit to 16-bit; U and V are reduced from 10-bit to 8-bit.
     */
    static void writeShiftedYuvPixel(int y, int u, int v,
                                     byte[] dst, int dstOff, ColorMatrix m) {
        // Expand 10 bits to 16 bits: y<<6 | y>>4
        writeYuvPixel((y << 6) | (y >> 4),
                      clampMaxByte(u >> 2) & 0xFF,
                      clampMaxByte(v >> 2) & 0xFF,
                      dst, dstOff, m);
    }

    /**
     * 12-bit Y, U and V source.
     * Y is expanded from 12-bit to 16-bit; U and V are reduced from 12-bit to 8-bit.
     */
    static void writeShortYuvPixel(int y, int u, int v,
                                   byte[] dst, int dstOff, ColorMatrix m) {
        // The short cast keeps the sign, so only 12-bit inputs (0..4095) give the intended result.
        // For example, 4095 << 4 | 4095 >> 8 = 65520 | 15 = 65535, and 4095 >> 4 = 255 for chroma.
        short yS = (short) y;
        // Expand 12 bits to 16 bits: y<<4 | y>>8
        writeYuvPixel((yS << 4) | (yS >> 8),
                      clampMaxByte(((short) u) >> 4) & 0xFF,
                      clampMaxByte(((short) v) >> 4) & 0xFF,
                      dst, dstOff, m);
    }

    /** Fills one pixel from a grayscale (luma-only) value. */
    static void fillGrayPixel(int y, byte[] dst, int dstOff, ColorMatrix m) {
        // This is the same luma path as writeYuvPixel with the chroma terms at zero, so all three
        // bytes are equal. Addition binds tighter than >>, so the offset is added before the shift
        // by 6.
        byte c = (byte) clampByte((y * 0x101 * m.lumaScale >>> 16) + m.lumaOffset >> 6);
        dst[dstOff    ] = c;
        dst[dstOff + 1] = c;
        dst[dstOff + 2] = c;
    }

    // -----------------------------------------------------------------------
    // 8-bit YUV rows
    // -----------------------------------------------------------------------

    /**
     * YUV444 (one chroma sample per luma sample) → RGBA.
     *
     * @param srcY    luma samples
     * @param ySrcOff offset into {@code srcY}
     * @param srcU    U samples
     * @param uSrcOff offset into {@code srcU}
     * @param srcV    V samples
     * @param vSrcOff offset into {@code srcV}
     */
    public static void yuvRowToRgba(byte[] srcY, int ySrcOff,
                                    byte[] srcU, int uSrcOff,
                                    byte[] srcV, int vSrcOff,
                                    byte[] dst, int dstOff,
                                    ColorMatrix m, int pixelCount) {
        // Y, U, V and the destination all advance once per pixel, and alpha is always opaque. A
        // pixelCount of zero writes nothing.
        for (int i = 0; i < pixelCount; i++) {
            writeScaledYuvPixel(srcY[ySrcOff] & 0xFF, srcU[uSrcOff] & 0xFF, srcV[vSrcOff] & 0xFF,
                                dst, dstOff, m);
            dst[dstOff + 3] = (byte) 0xFF;
            ySrcOff++; uSrcOff++; vSrcOff++; dstOff += 4;
        }
    }

    /** YUV444 → RGB (3 bytes per pixel, no alpha). */
    public static void yuvRowToRgb(byte[] srcY, int ySrcOff,
                                   byte[] srcU, int uSrcOff,
                                   byte[] srcV, int vSrcOff,
                                   byte[] dst, int dstOff,
                                   ColorMatrix m, int pixelCount) {
        // Each pixel takes three bytes, so dst needs 3 * pixelCount bytes from dstOff.
        for (int i = 0; i < pixelCount; i++) {
            writeScaledYuvPixel(srcY[ySrcOff] & 0xFF, srcU[uSrcOff] & 0xFF, srcV[vSrcOff] & 0xFF,
                                dst, dstOff, m);
            ySrcOff++; uSrcOff++; vSrcOff++; dstOff += 3;
        }
    }

    /** YUV422 (one chroma sample per two luma samples) → RGBA. */
    public static void yuvPairRowToRgba(byte[] srcY, int ySrcOff,
                                        byte[] srcU, int uSrcOff,
                                        byte[] srcV, int vSrcOff,
                                        byte[] dst, int dstOff,
                                        ColorMatrix m, int pixelCount) {
        int i = 0;
        // Each pair of pixels shares one U and one V sample, so the chroma offsets advance once
        // per pair while Y advances by two. The bound pixelCount - 1 stops the loop before a lone
        // last pixel.
        for (; i < pixelCount - 1; i += 2) {
            writeScaledYuvPixel(srcY[ySrcOff] & 0xFF, srcU[uSrcOff] & 0xFF, srcV[vSrcOff] & 0xFF,
                                dst, dstOff, m);
            dst[dstOff + 3] = (byte) 0xFF;
            writeScaledYuvPixel(srcY[ySrcOff + 1] & 0xFF, srcU[uSrcOff] & 0xFF, srcV[vSrcOff] & 0xFF,
                                dst, dstOff + 4, m);
            dst[dstOff + 7] = (byte) 0xFF;
            ySrcOff += 2; uSrcOff++; vSrcOff++; dstOff += 8;
        }
        // An odd last pixel uses a chroma sample of its own, so U and V need (pixelCount + 1) / 2
        // samples. An even count, including zero, skips this.
        if ((pixelCount & 1) != 0) {
            writeScaledYuvPixel(srcY[ySrcOff] & 0xFF, srcU[uSrcOff] & 0xFF, srcV[vSrcOff] & 0xFF,
                                dst, dstOff, m);
            dst[dstOff + 3] = (byte) 0xFF;
        }
    }

    /** YUV422 → RGB. */
    public static void yuvPairRowToRgb(byte[] srcY, int ySrcOff,
                                       byte[] srcU, int uSrcOff,
                                       byte[] srcV, int vSrcOff,
                                       byte[] dst, int dstOff,
                                       ColorMatrix m, int pixelCount) {
        int i = 0;
        // Same pairing as yuvPairRowToRgba, with 6 destination bytes per pair and no alpha byte.
        for (; i < pixelCount - 1; i += 2) {
            writeScaledYuvPixel(srcY[ySrcOff] & 0xFF, srcU[uSrcOff] & 0xFF, srcV[vSrcOff] & 0xFF,
                                dst, dstOff, m);
            writeScaledYuvPixel(srcY[ySrcOff + 1] & 0xFF, srcU[uSrcOff] & 0xFF, srcV[vSrcOff] & 0xFF,
                                dst, dstOff + 3, m);
            ySrcOff += 2; uSrcOff++; vSrcOff++; dstOff += 6;
        }
        if ((pixelCount & 1) != 0) {
            writeScaledYuvPixel(srcY[ySrcOff] & 0xFF, srcU[uSrcOff] & 0xFF, srcV[vSrcOff] & 0xFF,
                                dst, dstOff, m);
        }
    }

    /** YUV444 with alpha plane → RGBA. */
    public static void yuvRowToRgbaWithAlpha(byte[] srcY, int ySrcOff,
                                             byte[] srcU, int uSrcOff,
                                             byte[] srcV, int vSrcOff,
                                             byte[] srcA, int aSrcOff,
                                             byte[] dst,  int dstOff,
                                             ColorMatrix m, int pixelCount) {
        // Alpha is copied as stored, one sample per pixel, without scaling.
        for (int i = 0; i < pixelCount; i++) {
            writeScaledYuvPixel(srcY[ySrcOff] & 0xFF, srcU[uSrcOff] & 0xFF, srcV[vSrcOff] & 0xFF,
                                dst, dstOff, m);
            dst[dstOff + 3] = srcA[aSrcOff];
            ySrcOff++; uSrcOff++; vSrcOff++; aSrcOff++; dstOff += 4;
        }
    }

    /** YUV422 with alpha plane → RGBA. */
    public static void yuvPairRowToRgbaWithAlpha(byte[] srcY, int ySrcOff,
                                                 byte[] srcU, int uSrcOff,
                                                 byte[] srcV, int vSrcOff,
                                                 byte[] srcA, int aSrcOff,
                                                 byte[] dst,  int dstOff,
                                                 ColorMatrix m, int pixelCount) {
        int i = 0;
        // Alpha follows luma at two samples per pair, while chroma advances once per pair.
        for (; i < pixelCount - 1; i += 2) {
            writeScaledYuvPixel(srcY[ySrcOff] & 0xFF, srcU[uSrcOff] & 0xFF, srcV[vSrcOff] & 0xFF,
                                dst, dstOff, m);
            dst[dstOff + 3] = srcA[aSrcOff];
            writeScaledYuvPixel(srcY[ySrcOff + 1] & 0xFF, srcU[uSrcOff] & 0xFF, srcV[vSrcOff] & 0xFF,
                                dst, dstOff + 4, m);
            dst[dstOff + 7] = srcA[aSrcOff + 1];
            ySrcOff += 2; uSrcOff++; vSrcOff++; aSrcOff += 2; dstOff += 8;
        }
        if ((pixelCount & 1) != 0) {
            writeScaledYuvPixel(srcY[ySrcOff] & 0xFF, srcU[uSrcOff] & 0xFF, srcV[vSrcOff] & 0xFF,
                                dst, dstOff, m);
            dst[dstOff + 3] = srcA[aSrcOff];
        }
    }

    /** Grayscale (Y only) → RGBA. */
    public static void grayRowToRgba(byte[] srcY, int ySrcOff,
                                     byte[] dst, int dstOff,
                                     ColorMatrix m, int pixelCount) {
        int i = 0;
        // Gray pixels have no chroma, so the pairing only unrolls the loop; the odd tail writes
        // the last pixel.
        for (; i < pixelCount - 1; i += 2) {
            fillGrayPixel(srcY[ySrcOff] & 0xFF, dst, dstOff, m);
            dst[dstOff + 3] = (byte) 0xFF;
            fillGrayPixel(srcY[ySrcOff + 1] & 0xFF, dst, dstOff + 4, m);
            dst[dstOff + 7] = (byte) 0xFF;
            ySrcOff += 2; dstOff += 8;
        }
        if ((pixelCount & 1) != 0) {
            fillGrayPixel(srcY[ySrcOff] & 0xFF, dst, dstOff, m);
            dst[dstOff + 3] = (byte) 0xFF;
        }
    }

    // -----------------------------------------------------------------------
    // High bit-depth YUV rows (short samples)
    // -----------------------------------------------------------------------

    /** 10-bit YUV422 (one chroma sample per two pixels) → RGBA. */
    public static void shortYuvRowToRgba(short[] y, int yOff,
                                         short[] u, int uOff,
                                         short[] v, int vOff,
                                         byte[] dst,  int dstOff,
                                         ColorMatrix m, int pixelCount) {
        int i = 0;
        // Chroma is shared by each pair. Samples are masked to 0..65535 and expected within 10
        // bits: 1023 expands to 65535 for luma and reduces to 255 for chroma.
        for (; i < pixelCount - 1; i += 2) {
            writeShiftedYuvPixel(y[yOff] & 0xFFFF, u[uOff] & 0xFFFF, v[vOff] & 0xFFFF,
                                 dst, dstOff, m);
            dst[dstOff + 3] = (byte) 0xFF;
            writeShiftedYuvPixel(y[yOff + 1] & 0xFFFF, u[uOff] & 0xFFFF, v[vOff] & 0xFFFF,
                                 dst, dstOff + 4, m);
            dst[dstOff + 7] = (byte) 0xFF;
            yOff += 2; uOff++; vOff++; dstOff += 8;
        }
        if ((pixelCount & 1) != 0) {
            writeShiftedYuvPixel(y[yOff] & 0xFFFF, u[uOff] & 0xFFFF, v[vOff] & 0xFFFF,
                                 dst, dstOff, m);
            dst[dstOff + 3] = (byte) 0xFF;
        }
    }

    /** 10-bit YUV444 → RGBA. */
    public static void shortYuvRowToRgb(short[] y, int yOff,
                                        short[] u, int uOff,
                                        short[] v, int vOff,
                                        byte[] dst,  int dstOff,
                                        ColorMatrix m, int pixelCount) {
        // Chroma advances with every pixel, and each pixel takes 4 destination bytes with opaque
        // alpha.
        for (int i = 0; i < pixelCount; i++) {
            writeShiftedYuvPixel(y[yOff] & 0xFFFF, u[uOff] & 0xFFFF, v[vOff] & 0xFFFF,
                                 dst, dstOff, m);
            dst[dstOff + 3] = (byte) 0xFF;
            yOff++; uOff++; vOff++; dstOff += 4;
        }
    }

    /** 10-bit YUV422 with alpha plane → RGBA. */
    public static void shortYuvRowToRgbaWithAlpha(short[] y, int yOff,
                                                  short[] u, int uOff,
                                                  short[] v, int vOff,
                                                  short[] a, int aOff,
                                                  byte[] dst,  int dstOff,
                                                  ColorMatrix m, int pixelCount) {
        int i = 0;
        // 10-bit alpha is reduced by >> 2, so 1023 becomes 255; larger values clamp at 255.
        for (; i < pixelCount - 1; i += 2) {
            writeShiftedYuvPixel(y[yOff] & 0xFFFF, u[uOff] & 0xFFFF, v[vOff] & 0xFFFF,
                                 dst, dstOff, m);
            dst[dstOff + 3] = (byte) clampMaxByte((a[aOff] & 0xFFFF) >> 2);
            writeShiftedYuvPixel(y[yOff + 1] & 0xFFFF, u[uOff] & 0xFFFF, v[vOff] & 0xFFFF,
                                 dst, dstOff + 4, m);
            dst[dstOff + 7] = (byte) clampMaxByte((a[aOff + 1] & 0xFFFF) >> 2);
            yOff += 2; uOff++; vOff++; aOff += 2; dstOff += 8;
        }
        if ((pixelCount & 1) != 0) {
            writeShiftedYuvPixel(y[yOff] & 0xFFFF, u[uOff] & 0xFFFF, v[vOff] & 0xFFFF,
                                 dst, dstOff, m);
            dst[dstOff + 3] = (byte) clampMaxByte((a[aOff] & 0xFFFF) >> 2);
        }
    }

    /** 10-bit YUV444 with alpha plane → RGBA. */
    public static void shortYuvPairRowToRgbaWithAlpha(short[] y, int yOff,
                                                      short[] u, int uOff,
                                                      short[] v, int vOff,
                                                      short[] a, int aOff,
                                                      byte[] dst,  int dstOff,
                                                      ColorMatrix m, int pixelCount) {
        // Every plane, alpha included, advances once per pixel.
        for (int i = 0; i < pixelCount; i++) {
            writeShiftedYuvPixel(y[yOff] & 0xFFFF, u[uOff] & 0xFFFF, v[vOff] & 0xFFFF,
                                 dst, dstOff, m);
            dst[dstOff + 3] = (byte) clampMaxByte((a[aOff] & 0xFFFF) >> 2);
            yOff++; uOff++; vOff++; aOff++; dstOff += 4;
        }
    }

    /** 12-bit YUV422 (one chroma sample per two pixels) → RGBA. */
    public static void shortYuvPairRowToRgba(short[] y, int yOff,
                                             short[] u, int uOff,
                                             short[] v, int vOff,
                                             byte[] dst,  int dstOff,
                                             ColorMatrix m, int pixelCount) {
        int i = 0;
        // Samples go through writeShortYuvPixel, so they are expected within 12 bits; chroma is
        // shared per pair.
        for (; i < pixelCount - 1; i += 2) {
            writeShortYuvPixel(y[yOff] & 0xFFFF, u[uOff] & 0xFFFF, v[vOff] & 0xFFFF,
                               dst, dstOff, m);
            dst[dstOff + 3] = (byte) 0xFF;
            writeShortYuvPixel(y[yOff + 1] & 0xFFFF, u[uOff] & 0xFFFF, v[vOff] & 0xFFFF,
                               dst, dstOff + 4, m);
            dst[dstOff + 7] = (byte) 0xFF;
            yOff += 2; uOff++; vOff++; dstOff += 8;
        }
        if ((pixelCount & 1) != 0) {
            writeShortYuvPixel(y[yOff] & 0xFFFF, u[uOff] & 0xFFFF, v[vOff] & 0xFFFF,
                               dst, dstOff, m);
            dst[dstOff + 3] = (byte) 0xFF;
        }
    }

    /** Scale 16-bit samples to 8-bit by multiplying by {@code scale / 65536}. */
    public static void scaleShortRowToBytes(short[] src, int srcOff,
                                            byte[]  dst, int dstOff,
                                            int scale, int count) {
        for (int i = 0; i < count; i++) {
            // The mask reads the short as unsigned. With scale 256, 65535 gives 255; with scale
            // 0x4000, a 10-bit 1023 gives 255. The product stays within int for scale up to 32768,
            // and results above 255 clamp to 255.
            dst[dstOff + i] = (byte) clampMaxByte((src[srcOff + i] & 0xFFFF) * scale >> 0x10);
        }
    }

    // -----------------------------------------------------------------------
    // Alpha / premultiplication
    // -----------------------------------------------------------------------

    /** Premultiplies RGB by alpha, reading from {@code src} and writing to {@code dst}. */
    public static void premultiplyRow(byte[] src, int srcOff, byte[] dst, int dstOff, int pixelCount) {
        int i = 0;
        // Pixels are 4 bytes with alpha at byte 3, which is stored unchanged. Two pixels are
        // handled per iteration, with an odd tail.
        for (; i < pixelCount - 1; i += 2) {
            int r = src[srcOff] & 0xFF,     gg = src[srcOff + 1] & 0xFF;
            int b = src[srcOff + 2] & 0xFF, a  = src[srcOff + 3] & 0xFF;
            // Adding 255 before >> 8 keeps both ends exact: c = 255 with a = 255 gives (65025 +
            // 255) >> 8 = 255, and a = 0 gives 0. For example, c = 128 with a = 128 gives 64.
            dst[dstOff    ] = (byte) ((r * a + 0xFF) >> 8);
            dst[dstOff + 1] = (byte) ((gg * a + 0xFF) >> 8);
            dst[dstOff + 2] = (byte) ((b * a + 0xFF) >> 8);
            dst[dstOff + 3] = (byte) a;

            r = src[srcOff + 4] & 0xFF; gg = src[srcOff + 5] & 0xFF;
            b = src[srcOff + 6] & 0xFF; a  = src[srcOff + 7] & 0xFF;
            dst[dstOff + 4] = (byte) ((r * a + 0xFF) >> 8);
            dst[dstOff + 5] = (byte) ((gg * a + 0xFF) >> 8);
            dst[dstOff + 6] = (byte) ((b * a + 0xFF) >> 8);
            dst[dstOff + 7] = (byte) a;
            srcOff += 8; dstOff += 8;
        }
        if ((pixelCount & 1) != 0) {
            int r = src[srcOff] & 0xFF,     gg = src[srcOff + 1] & 0xFF;
            int b = src[srcOff + 2] & 0xFF, a  = src[srcOff + 3] & 0xFF;
            dst[dstOff    ] = (byte) ((r * a + 0xFF) >> 8);
            dst[dstOff + 1] = (byte) ((gg * a + 0xFF) >> 8);
            dst[dstOff + 2] = (byte) ((b * a + 0xFF) >> 8);
            dst[dstOff + 3] = (byte) a;
        }
    }

    /** Removes premultiplied alpha from RGB, reading from {@code src} and writing to {@code dst}. */
    public static void unpremultiplyRow(byte[] src, int srcOff, byte[] dst, int dstOff, int pixelCount) {
        for (int i = 0; i < pixelCount; i++) {
            int r = src[srcOff] & 0xFF,     gg = src[srcOff + 1] & 0xFF;
            int b = src[srcOff + 2] & 0xFF, a  = src[srcOff + 3] & 0xFF;
            // Only the low 16 bits of the entry are used, as a factor in 1/256 units. For example,
            // a = 128 gives 512, so a colour of 64 becomes 128. Results above 255 clamp.
            int s = reciprocals[a] & 0xFFFF;
            dst[dstOff    ] = (byte) clampMaxByte(r * s >> 8);
            dst[dstOff + 1] = (byte) clampMaxByte(gg * s >> 8);
            dst[dstOff + 2] = (byte) clampMaxByte(b * s >> 8);
            dst[dstOff + 3] = (byte) a;
            srcOff += 4; dstOff += 4;
        }
    }

    /** Per-alpha reciprocals; the low 16 bits hold the fixed-point factor used by {@link #unpremultiplyRow}. */
    static final int[] reciprocals = new int[256];
    static {
        // Every entry also carries 1 << 24 in its high bits, which unpremultiplyRow masks off. The
        // low bits here are 0, so fully transparent pixels come out with zero colour.
        reciprocals[0] = 65536 << 8;
        // 65536 / 1 would leave zero low bits after the mask, so 65535 is the largest usable
        // factor; any nonzero colour then clamps to 255.
        reciprocals[1] = (65536 << 8) + 65535;
        // Integer division truncates; for example, i = 3 gives 21845.
        for (int i = 2; i < 255; i++) {
            reciprocals[i] = (65536 << 8) + 65536 / i;
        }
        // 256 makes a = 255 an exact identity, since c * 256 >> 8 = c.
        reciprocals[255] = (65536 << 8) + 256;
    }

    // -----------------------------------------------------------------------
    // Row copying / blending
    // -----------------------------------------------------------------------

    /** Copies {@code count} bytes from {@code src} to {@code dst}. */
    public static void copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int count) {
        System.arraycopy(src, srcOff, dst, dstOff, count);
    }

    /** Copies {@code count} shorts from {@code src} to {@code dst}. */
    public static void copyShorts(short[] src, int srcOff, short[] dst, int dstOff, int count) {
        System.arraycopy(src, srcOff, dst, dstOff, count);
    }

    /**
     * This is the rounded mean of two rows that lie stride apart in the same array, (a + b + 1) >>
     * 1; for example, 3 and 4 give 4.
     */
    private static void averageBytesRow(byte[] src, int srcOff, int stride,
                                        byte[] dst, int dstOff, int count) {
        for (int i = 0; i < count; i++) {
            dst[dstOff + i] = (byte) (((src[srcOff + i] & 0xFF) + (src[srcOff + stride + i] & 0xFF) + 1) >> 1);
        }
    }

    /**
     * The mask reads samples as unsigned, and the sum of two 16-bit values plus one fits in int.
     */
    private static void averageShortsRow(short[] src, int srcOff, int stride,
                                         short[] dst, int dstOff, int count) {
        for (int i = 0; i < count; i++) {
            dst[dstOff + i] = (short) (((src[srcOff + i] & 0xFFFF) + (src[srcOff + stride + i] & 0xFFFF) + 1) >> 1);
        }
    }

    /**
     * Blend two rows of bytes with an 8-bit weight.
     *
     * @param dst      destination array
     * @param dstOff   destination offset
     * @param src      source array (first row at {@code srcOff}, second at {@code srcOff + stride})
     * @param srcOff   first source row offset
     * @param stride   distance between first and second source row
     * @param count    number of bytes to process
     * @param weight   weight of the second row out of 256
     */
    public static void blendBytesRow(byte[] dst, int dstOff,
                                     byte[] src, int srcOff, int stride,
                                     int count, int weight) {
        // weight is expected in 0..256: 0 yields the first row and 256 the second.
        int invWeight = 256 - weight;
        int srcOff2   = srcOff + stride;
        // Both fast paths match the general formula. With weight 128 it reduces to (a + b + 1) >>
        // 1, and with weight 0 to (a * 256 + 128) >> 8 = a.
        if (weight == 0) {
            System.arraycopy(src, srcOff, dst, dstOff, count);
        } else if (weight == 128) {
            averageBytesRow(src, srcOff, stride, dst, dstOff, count);
        } else {
            for (int i = 0; i < count; i++) {
                // Adding 128 rounds to nearest. For example, a = 10, b = 20, weight 64 gives (1920
                // + 1280 + 128) >> 8 = 13.
                dst[dstOff] = (byte) (((src[srcOff] & 0xFF) * invWeight
                                      + (src[srcOff2] & 0xFF) * weight + 128) >> 8);
                srcOff++; srcOff2++; dstOff++;
            }
        }
    }

    /**
     * Blend two rows of shorts with an 8-bit weight.
     * See {@link #blendBytesRow} for parameter details.
     */
    public static void blendShortsRow(short[] dst, int dstOff,
                                      short[] src, int srcOff, int stride,
                                      int count, int weight) {
        // The same rules apply as in blendBytesRow; 65535 * 256 + 128 still fits in int.
        int invWeight = 256 - weight;
        int srcOff2   = srcOff + stride;
        if (weight == 0) {
            System.arraycopy(src, srcOff, dst, dstOff, count);
        } else if (weight == 128) {
            averageShortsRow(src, srcOff, stride, dst, dstOff, count);
        } else {
            for (int i = 0; i < count; i++) {
                dst[dstOff] = (short) (((src[srcOff] & 0xFFFF) * invWeight
                                        + (src[srcOff2] & 0xFFFF) * weight + 128) >> 8);
                srcOff++; srcOff2++; dstOff++;
            }
        }
    }
}
