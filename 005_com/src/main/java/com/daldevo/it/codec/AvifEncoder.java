package com.daldevo.it.codec;

/**
 * High-level AVIF encoder — convert a pixel buffer into an AVIF file.
 *
 * <p>The alpha channel (if present and not fully opaque) is encoded as a separate AV1 alpha item.
 */
public final class AvifEncoder {

    static final int QUALITY_LOSSLESS = 0;
    static final int QUALITY_DEFAULT = 6;

    private AvifEncoder() {
        throw new AssertionError("No instances");
    }

    /**
     * Encode raw pixel bytes to AVIF.
     *
     * @param pixels     raw pixel data (gray, RGB or RGBA, 1 byte per channel)
     * @param width      image width in pixels
     * @param height     image height in pixels
     * @param components 1 for gray, 3 for RGB, 4 for RGBA
     * @param options    encoding options (quality, speed, etc.)
     * @return the complete AVIF file as a byte array
     */
    public static byte[] encode(byte[] pixels, int width, int height, int components, EncodeOptions options) {
        // Checked first: later indexing reads at most three colour bytes per pixel plus an alpha
        // byte, so only these layouts fit.
        if (components != 1 && components != 3 && components != 4) {
            throw new IllegalArgumentException("components must be 1, 3 or 4, not " + components);
        }
        // A frame carries at most 65536 samples along a side.
        if (width < 1 || height < 1 || width > 65536 || height > 65536) {
            throw new IllegalArgumentException(
                    "AV1 frames are 1..65536 samples on a side, not " + width + "x" + height);
        }

        final boolean gray = components == 1;
        // Lossless forces 4:4:4 below, because averaging chroma for 4:2:0 would lose samples.
        final boolean lossless = options.lossless();
        // Lossless colour input is coded with the identity matrix: the planes are the raw GBR bytes.
        final boolean identity = !gray && lossless;
        // Sampling: 0 = monochrome, 1 = 4:2:0, 3 = 4:4:4.
        final int chromaSampling = gray ? 0
                : (!lossless && options.fullRange() ? 1 : 3);
        // Matrix coefficients: 0 = identity, 6 = BT.601.
        final int matrixCoefficients = identity ? 0 : 6;
        // For lossless colour the matrix is 0 and sampling 3, so these planes hold the input bytes
        // unchanged.
        final Av1Encoder.Source colorPlanes =
                convertToYuv(pixels, width, height, components, chromaSampling, matrixCoefficients);

        // Colour metadata in the sequence header matches what the container signals.
        final ObuWriter.SequenceHeader colorSps = new ObuWriter.SequenceHeader();
        colorSps.colorDescriptionPresent = true;
        // Primaries, transfer, matrix and range must equal the ColorInfo passed to the writer
        // below.
        colorSps.colorPrimaries = 1;
        colorSps.transferCharacteristics = 13;
        colorSps.matrixCoefficients = matrixCoefficients;
        // Full range matches convertToYuv, which spreads luma over 0..255 with no headroom.
        colorSps.colorRange = true;

        final Av1Encoder.EncodedImage colorFrame = Av1Encoder.encode(
                colorPlanes, colorSps,
                new Av1Encoder.Options(lossless ? 100 : options.quality(), options.speed()));
        final AvifWriter.ImageData colorImage = buildImage(colorFrame, width, height);

        AvifWriter.ImageData alphaItem = null;
        // An RGBA buffer whose alpha bytes are all 255 gets no alpha item.
        if (components == 4 && !isOpaque(pixels)) {
            // One sample per pixel, taken from the fourth byte of each RGBA group.
            final short[] alphaPlane = new short[width * height];
            for (int i = 0; i < alphaPlane.length; i++) {
                alphaPlane[i] = (short) (pixels[i * 4 + 3] & 0xFF);
            }
            final ObuWriter.SequenceHeader alphaSps = new ObuWriter.SequenceHeader();
            // The alpha item carries no colour description.
            alphaSps.colorDescriptionPresent = false;
            // The monochrome plane is already full-range; the range flag describes it.
            alphaSps.colorRange = true;
            // Alpha rides the same encode(): a Source carries omitted chroma (null planes).
            final Av1Encoder.EncodedImage alphaFrame = Av1Encoder.encode(
                    new Av1Encoder.Source(new short[][]{alphaPlane, null, null},
                            new int[]{width, 0, 0}, width, height, 8,
                            0),
                    alphaSps, new Av1Encoder.Options(
                            lossless ? 100 : options.alphaQuality(), options.speed()));
            alphaItem = buildImage(alphaFrame, width, height);
        }

        // These values repeat the colour sequence header; changing one side alone would make them
        // disagree.
        return AvifWriter.write(
                colorImage, alphaItem,
                new AvifWriter.ColorInfo(1,
                        13, matrixCoefficients, true),
                null, null, null, -1, -1);
    }

    // The encoder's frame bytes lifted into the writer's plain-data shape.
    private static AvifWriter.ImageData buildImage(
            Av1Encoder.EncodedImage frame, int width, int height) {
        // Profile, level, monochrome flag and subsampling come from the encoded frame, so the box
        // agrees with its bitstream.
        final AvifWriter.Av1ConfigBox av1C = new AvifWriter.Av1ConfigBox(
                frame.profile(),
                frame.level(),
                0, false, false, frame.monochrome(),
                frame.subsamplingX(), frame.subsamplingY(),
                0);
        // Bit depth 8 matches the depth given to every Source here.
        return new AvifWriter.ImageData(frame.data(), width, height, 8,
                av1C);
    }

    /**
     * Reads every fourth byte starting at index 3, so it assumes RGBA layout; an empty buffer
     * counts as opaque.
     */
    private static boolean isOpaque(byte[] rgba) {
        for (int i = 3; i < rgba.length; i += 4) {
            if ((rgba[i] & 0xFF) != 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pixels → YUV planes: full-range BT.601 at 4:2:0 or 4:4:4, or identity (GBR) when the matrix
     * is 0. Monochrome input is copied straight into the luma plane.
     */
    static Av1Encoder.Source convertToYuv(byte[] rgba, int width, int height, int components,
                                          int sampling, int matrixCoefficients) {
        final short[] y = new short[width * height];
        if (components == 1) {
            for (int i = 0; i < y.length; i++) {
                y[i] = (short) (rgba[i] & 0xFF);
            }
            // The chroma planes are null with stride 0, the same shape the alpha encode uses.
            return new Av1Encoder.Source(new short[][]{y, null, null},
                    new int[]{width, 0, 0}, width, height, 8, sampling);
        }
        final boolean sub420 = (sampling == 1);
        // Rounds up so an odd edge keeps its own sample; width 5 gives 3 chroma columns.
        final int chromaWidth = sub420 ? (width + 1) >> 1 : width;
        final int chromaHeight = sub420 ? (height + 1) >> 1 : height;
        final short[] cb = new short[chromaWidth * chromaHeight];
        final short[] cr = new short[chromaWidth * chromaHeight];

        final boolean identity = (matrixCoefficients == 0);
        final float kr = 0.299f;
        final float kb = 0.114f;
        final float kg = 1.0f - kr - kb;
        final float range = 255.0f;
        final float offset = 128.0f;
        // 2 * (1 - kb) = 1.772 and 2 * (1 - kr) = 1.402; they bring Cb and Cr into -0.5..0.5
        // before the +128 offset.
        final float cbScale = 1.772f;
        final float crScale = 1.402f;

        // For 4:2:0 the Cb/Cr values of each 2x2 block are collected and averaged.
        final float[] blockCb = new float[4];
        final float[] blockCr = new float[4];

        // Steps through 2x2 blocks even for 4:4:4; every pixel is still visited exactly once.
        for (int yy = 0; yy < height; yy += 2) {
            for (int xx = 0; xx < width; xx += 2) {
                // On odd sizes the last column or row of blocks is 1 pixel wide or high.
                final int blockW = (xx + 1 < width) ? 2 : 1;
                final int blockH = (yy + 1 < height) ? 2 : 1;
                for (int by = 0; by < blockH; by++) {
                    for (int bx = 0; bx < blockW; bx++) {
                        final int px = xx + bx;
                        final int py = yy + by;
                        // The stride is components, so RGB and RGBA share this path and the alpha
                        // byte is skipped.
                        final int idx = (py * width + px) * components;
                        final float r = (rgba[idx] & 0xFF) / range;
                        final float g = (rgba[idx + 1] & 0xFF) / range;
                        final float b = (rgba[idx + 2] & 0xFF) / range;

                        final float lum;
                        final float cbVal;
                        final float crVal;
                        // G goes to the luma plane, B to Cb and R to Cr.
                        if (identity) {
                            // GBR identity: the three planes ARE the normalised bytes — no matrix.
                            lum = g;
                            cbVal = b;
                            crVal = r;
                        } else {
                            lum = kr * r + kg * g + kb * b;
                            cbVal = (b - lum) / cbScale;
                            crVal = (r - lum) / crScale;
                        }

                        blockCb[by * 2 + bx] = cbVal;
                        blockCr[by * 2 + bx] = crVal;
                        // In identity mode this gives back the source byte; 200 / 255 * 255 rounds
                        // to 200.
                        y[py * width + px] = (short) clampToByte(lum * range);
                        if (!sub420) {
                            cb[py * chromaWidth + px] = (short) clampToByte(
                                    identity ? cbVal * range : cbVal * range + offset);
                            cr[py * chromaWidth + px] = (short) clampToByte(
                                    identity ? crVal * range : crVal * range + offset);
                        }
                    }
                }
                if (sub420) {
                    float cbSum = 0;
                    float crSum = 0;
                    for (int by = 0; by < blockH; by++) {
                        for (int bx = 0; bx < blockW; bx++) {
                            cbSum += blockCb[by * 2 + bx];
                            crSum += blockCr[by * 2 + bx];
                        }
                    }
                    // Count is 1, 2 or 4, so edge blocks average only real pixels.
                    final float count = blockW * blockH;
                    final int ci = (yy >> 1) * chromaWidth + (xx >> 1);
                    // A grey block has Cb and Cr of 0, which stores 128.
                    cb[ci] = (short) clampToByte(cbSum / count * range + offset);
                    cr[ci] = (short) clampToByte(crSum / count * range + offset);
                }
            }
        }
        return new Av1Encoder.Source(new short[][]{y, cb, cr},
                new int[]{width, chromaWidth, chromaWidth}, width, height, 8, sampling);
    }

    private static int clampToByte(float v) {
        // Rounds half up, then clamps; 255.6 rounds to 256 and is stored as 255.
        return (int) Math.max(0L, Math.min(255L, Math.round((double) v)));
    }

    /**
     * @param quality        quality of the colour item; 100 is used when lossless
     * @param alphaQuality   quality for the separate alpha item; 100 is used when lossless
     * @param speed          encoder speed setting
     * @param lossless       lossless coding (identity matrix, 4:4:4 for colour input)
     * @param fullRange      for lossy colour input, selects 4:2:0 chroma instead of 4:4:4
     */
    public record EncodeOptions(
            int quality, int alphaQuality, int speed,
            boolean lossless, boolean fullRange) {
    }
}
