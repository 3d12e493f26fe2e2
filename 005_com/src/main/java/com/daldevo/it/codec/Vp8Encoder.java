/*
 * Encodes ARGB pixels into one VP8 keyframe in pure Java. encode checks the arguments and builds a
 * FrameEncoder, which converts the image to padded YUV 4:2:0 planes and visits macroblocks in
 * raster order. For each one it picks 16x16 or 4x4 luma prediction and a chroma mode by
 * rate-distortion score, storing the quantized levels and the reconstructed pixels that later
 * macroblocks predict from. When every macroblock is decided, buildBitstream counts token-tree
 * bits to adapt the coefficient probabilities, writes all tokens into one partition with
 * BoolEncoder, and writes the header, probability updates and modes into the first partition.
 * residualCost and the mode-cost helpers follow the same trees as encodeCoefficients, writeModes
 * and writeModeTree, so estimated rates track what is written.
 */
package com.daldevo.it.codec;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * 纯 Java VP8 关键帧编码器。
 *
 * <p>每个宏块的编码决策：{@code effort < 2} 时只试 16x16 帧内模式，{@code effort >= 2}
 * 时还试 4x4 逐子块帧内模式。
 */
public final class Vp8Encoder {

    /** 工作缓冲的行跨度。 */
    private static final int STRIDE = 32;
    /** 工作缓冲中亮度块的起点。 */
    private static final int Y_OFF = 40;
    /** 工作缓冲中 U 块的起点。 */
    private static final int U_OFF = 584;
    /** 工作缓冲中 V 块的起点。 */
    private static final int V_OFF = 600;
    /** 工作缓冲的大小。 */
    private static final int BUF_SIZE = 832;
    /**
     * Mode numbers shared by 16x16 luma and 8x8 chroma prediction in predictBlock. They also
     * coincide with the first four 4x4 modes of predictSubblock (DC, TM, VE, HE), which lets a
     * 16x16 macroblock's mode stand in as a neighbor context when 4x4 modes are costed and
     * written.
     */
    private static final int I16_DC = 0;
    private static final int I16_TM = 1;
    private static final int I16_VE = 2;
    private static final int I16_HE = 3;
    /**
     * predictSubblock and both 4x4 mode trees use mode numbers 0 through 9.
     */
    private static final int NUM_I4_MODES = 10;
    /**
     * First index into coeffProbs and the type passed to the token sink; TYPE_I16_AC blocks leave
     * out their DC, which travels in the separate TYPE_I16_DC block.
     */
    private static final int TYPE_I16_AC = 0;
    private static final int TYPE_I16_DC = 1;
    private static final int TYPE_CHROMA = 2;
    private static final int TYPE_I4 = 3;
    /**
     * Upper bound on a quantized level's magnitude; quantize clamps to it before the level is
     * tokenized.
     */
    private static final int MAX_LEVEL = 2047;
    /**
     * Fixed-point shift for the quantizer reciprocals: invQuant holds 2^17 divided by the step, so
     * multiplying by it and shifting right by 17 divides by the step.
     */
    private static final int QFIX = 17;
    /**
     * Equals 2^19 - 1: the frame tag stores the first partition's byte length in the 19 bits above
     * bit 5 of a 24-bit field, so a longer partition cannot be described.
     */
    private static final int MAX_PARTITION_SIZE = 524287;

    /**
     * 编码选项。
     *
     * @param quality 质量 0-100，映射到 VP8 量化器索引
     * @param effort  努力档位 0-6；不小于 2 时额外尝试 4x4 帧内子块模式
     */
    public record EncodeOptions(int quality, int effort) {
    }

    /**
     * 单帧编码的状态：YUV 平面、重建平面、量化器、系数概率与逐宏块的模式决策。
     */
    static final class FrameEncoder {
        final int width;
        final int height;
        final int mbWidth;
        final int mbHeight;
        final int effort;
        final int baseQuant;
        /**
         * Source planes padded up to whole macroblocks, with edge pixels replicated by
         * convertToYuv; luma rows are yStride = 16 * mbWidth samples wide, each chroma row 8 *
         * mbWidth.
         */
        final int[] yPlane;
        final int[] uPlane;
        final int[] vPlane;
        final int yStride;
        final int uvStride;
        /**
         * Reconstruction of each finished macroblock; initBorders reads prediction edges from
         * these planes and never from the source planes, so prediction uses coded pixels only.
         */
        final byte[] yRecon;
        final byte[] uRecon;
        final byte[] vRecon;
        /**
         * yQuant handles Y blocks, y2Quant the block of 16 luma DCs used by 16x16 modes, uvQuant
         * both chroma planes.
         */
        final QuantFactors yQuant;
        final QuantFactors y2Quant;
        final QuantFactors uvQuant;
        /**
         * Weights that turn a rate (in 1/256 bit) into the units of squared error times 256 when
         * candidate modes are scored; lambdaI16 also scores 4x4 modes.
         */
        final int lambdaI16;
        final int lambdaUv;
        /**
         * Working coefficient probabilities indexed [type][band][context][node]; cloned from the
         * defaults in the constructor and overwritten in place by buildBitstream with the values
         * it decides to transmit.
         */
        final int[][][][] coeffProbs = new int[4][8][3][];
        /**
         * Per-macroblock decisions in raster order (index = row * mbWidth + column), filled by
         * encodeMacroblock and read back by recordBits and writeModes.
         */
        final boolean[] isI4;
        final int[] i16Mode;
        final int[][] i4Modes;
        final int[] uvMode;
        /**
         * Quantized levels per macroblock in zigzag order: entries 0..15 are the Y subblocks in
         * raster order, 16..19 U, 20..23 V and 24 the Y2 block, which is only read for 16x16
         * macroblocks.
         */
        final int[][][] blockCoeffs;
        /**
         * True when no coded block of the macroblock has a nonzero level; such macroblocks emit no
         * tokens.
         */
        final boolean[] skip;
        /**
         * Nonzero flags that select the token context: nine per macroblock column for the row
         * above (0..3 Y columns, 4..5 U, 6..7 V, 8 Y2) and nine in leftNonzero for the left
         * neighbor, laid out the same way with rows instead of columns.
         */
        final int[] topNonzero;
        final int[] leftNonzero = new int[9];
        /**
         * Bottom-row 4x4 modes of each macroblock column, and in leftModes the right-column modes
         * of the left neighbor, used as above and left contexts for 4x4 mode costs.
         */
        final int[] topModes;
        final int[] leftModes = new int[4];

        /**
         * The YUV conversion must run first because it fills the planes, and the quantizers must
         * exist before quantAverage derives the lambdas from them; the per-macroblock arrays are
         * sized last from the macroblock count.
         */
        FrameEncoder(int[] pixels, int pixelWidth, int pixelHeight, EncodeOptions options) {
            this.width = pixelWidth;
            this.height = pixelHeight;
            // Rounds up to whole macroblocks: a width of 33 gives (33 + 15) >> 4 = 3 columns, the
            // last one padded.
            this.mbWidth = (pixelWidth + 15) >> 4;
            this.mbHeight = (pixelHeight + 15) >> 4;
            this.effort = options.effort();
            this.baseQuant = Vp8Encoder.qualityToQuantizer(options.quality());
            this.yStride = mbWidth * 16;
            this.uvStride = mbWidth * 8;
            this.yPlane = new int[yStride * mbHeight * 16];
            this.uPlane = new int[uvStride * mbHeight * 8];
            this.vPlane = new int[uvStride * mbHeight * 8];
            this.yRecon = new byte[yPlane.length];
            this.uRecon = new byte[uPlane.length];
            this.vRecon = new byte[vPlane.length];
            convertToYuv(pixels);
            // 量化器初始化。
            int uvQi = Math.max(0, Math.min(117, baseQuant - 2));
            yQuant = new QuantFactors(Vp8Tables.DC_TABLE[baseQuant], Vp8Tables.AC_TABLE[baseQuant], 0);
            // The Y2 AC step is the luma AC step times 101581 / 65536 (about 1.55), floored at 8;
            // the Y2 DC step is twice the luma DC step.
            int y2Ac = (Vp8Tables.AC_TABLE[baseQuant] * 101581) >> 16;
            y2Quant = new QuantFactors(Vp8Tables.DC_TABLE[baseQuant] * 2, Math.max(8, y2Ac), 1);
            uvQuant = new QuantFactors(Vp8Tables.DC_TABLE[uvQi], Vp8Tables.AC_TABLE[baseQuant], 2);
            // 率失真乘子。
            int qp = quantAverage(yQuant);
            int qpUv = quantAverage(uvQuant);
            // Lambdas grow with the square of the mean step. Example: a mean step of 10 gives
            // lambdaI16 = 300 >> 7 = 2, and the same chroma step gives lambdaUv = 300 >> 6 = 4;
            // both are at least 1.
            lambdaI16 = Math.max(1, (3 * qp * qp) >> 7);
            lambdaUv = Math.max(1, (3 * qpUv * qpUv) >> 6);
            // Each frame gets its own copy of the default probabilities because buildBitstream
            // replaces entries in place.
            for (int t = 0; t < 4; t++) {
                for (int b = 0; b < 8; b++) {
                    for (int c = 0; c < 3; c++) {
                        coeffProbs[t][b][c] = Vp8Tables.COEFF_PROBS[t][b][c].clone();
                    }
                }
            }
            int count = mbWidth * mbHeight;
            this.isI4 = new boolean[count];
            this.i16Mode = new int[count];
            this.i4Modes = new int[count][16];
            this.uvMode = new int[count];
            this.blockCoeffs = new int[count][25][16];
            this.skip = new boolean[count];
            this.topNonzero = new int[mbWidth * 9];
            this.topModes = new int[mbWidth * 4];
        }

        /**
         * Rounded mean of the 16 step sizes. Example: a DC step of 8 and fifteen AC steps of 10
         * sum to 158, and (158 + 8) >> 4 = 10.
         */
        private static int quantAverage(QuantFactors factors) {
            int sum = 0;
            for (int v : factors.quant) {
                sum += v;
            }
            return (sum + 8) >> 4;
        }

        /**
         * Fills the padded planes from ARGB pixels, ignoring alpha. Luma samples outside the image
         * repeat the last row or column; each chroma sample comes from a 2x2 block of source
         * pixels whose rows and columns are also clamped to the image.
         */
        private void convertToYuv(int[] pixels) {
            for (int y = 0; y < mbHeight * 16; y++) {
                int sy = Math.min(y, height - 1);
                for (int x = 0; x < mbWidth * 16; x++) {
                    int p = pixels[sy * width + Math.min(x, width - 1)];
                    int r = (p >>> 16) & 0xff;
                    int g = (p >>> 8) & 0xff;
                    int b = p & 0xff;
                    // Fixed-point weighted sum with 16 fractional bits: 32768 rounds and 16 << 16
                    // adds an offset of 16 to the result.
                    yPlane[y * yStride + x] = (16839 * r + 33059 * g + 6420 * b + 32768 + (16 << 16)) >> 16;
                }
            }
            // Chroma size of the real image, rounded up. Example: width 5 gives cw = 3, and chroma
            // column 2 reads source columns 4 and min(5, 4) = 4, so the odd last column is counted
            // twice.
            int cw = (width + 1) >> 1;
            int ch = (height + 1) >> 1;
            for (int y = 0; y < mbHeight * 8; y++) {
                int sy = Math.min(y, ch - 1);
                for (int x = 0; x < mbWidth * 8; x++) {
                    int sx = Math.min(x, cw - 1);
                    int rSum = 0;
                    int gSum = 0;
                    int bSum = 0;
                    for (int j = 0; j < 2; j++) {
                        int row = Math.min(sy * 2 + j, height - 1);
                        for (int i = 0; i < 2; i++) {
                            int col = Math.min(sx * 2 + i, width - 1);
                            int p = pixels[row * width + col];
                            rSum += (p >>> 16) & 0xff;
                            gSum += (p >>> 8) & 0xff;
                            bSum += p & 0xff;
                        }
                    }
                    // The weights apply to sums of four pixels, so clampYuv shifts by 18 instead
                    // of 16, which also divides by 4.
                    uPlane[y * uvStride + x] = clampYuv(-9719 * rSum - 19081 * gSum + 28800 * bSum);
                    vPlane[y * uvStride + x] = clampYuv(28800 * rSum - 24116 * gSum - 4684 * bSum);
                }
            }
        }

        /**
         * Adds rounding (1 << 17) and an offset of 128 scaled by 2^18 before the shift, then
         * saturates: any result with bits outside 0..255 becomes 0 if negative, else 255.
         */
        private static int clampYuv(int value) {
            int scaled = (value + (1 << 17) + (128 << 18)) >> 18;
            return (scaled & ~0xff) == 0 ? scaled : (scaled < 0 ? 0 : 255);
        }

        /**
         * Macroblocks go in raster order because each one predicts from the reconstruction and
         * contexts left by its upper and left neighbors; bitstream writing waits until every
         * decision is stored.
         */
        byte[] encodeFrame() {
            // One scratch area reused by every macroblock, 32 bytes per row: row 0 holds the luma
            // top edge, luma sits in rows 1..16 from column 8, U in rows 18..25 from column 8 and
            // V in the same rows from column 24, each with its left column and the row above
            // reserved for edges.
            byte[] buffer = new byte[BUF_SIZE];
            for (int r = 0; r < mbHeight; r++) {
                // Left contexts start at zero for the first macroblock of each row.
                Arrays.fill(leftNonzero, 0);
                Arrays.fill(leftModes, 0);
                for (int mx = 0; mx < mbWidth; mx++) {
                    encodeMacroblock(buffer, mx, r);
                }
            }
            return buildBitstream();
        }

        /**
         * Loads the prediction edges for one macroblock from the reconstruction planes into the
         * scratch buffer, plus the four pixels above and right of the luma block that some 4x4
         * modes read.
         */
        private void initBorders(byte[] buffer, int mx, int my) {
            fillEdges(buffer, Y_OFF, yRecon, yStride, 16, mx, my);
            fillEdges(buffer, U_OFF, uRecon, uvStride, 8, mx, my);
            fillEdges(buffer, V_OFF, vRecon, uvStride, 8, mx, my);
            // 右上 4 像素：最右一列宏块没有右上邻居时重复上一行最后一个像素，
            // 再复制到下面各排 4x4 子块的右上位置。
            int tr = Y_OFF - STRIDE + 16;
            // tr is row 0, columns 24..27, right after the luma top edge. In the first macroblock
            // row there is no row above, so 127 is used.
            if (my > 0) {
                int srcY = (my * 16 - 1) * yStride;
                if (mx >= mbWidth - 1) {
                    Arrays.fill(buffer, tr, tr + 4, yRecon[srcY + mx * 16 + 15]);
                } else {
                    System.arraycopy(yRecon, srcY + mx * 16 + 16, buffer, tr, 4);
                }
            } else {
                Arrays.fill(buffer, tr, tr + 4, (byte) 127);
            }
            // Copies those four pixels to rows 4, 8 and 12 at the same columns, the edge rows
            // above 4x4 subblock rows 1..3, so the rightmost subblock of each lower row reads the
            // macroblock's top-right pixels as its above-right neighbors.
            for (int j = 1; j <= 3; j++) {
                System.arraycopy(buffer, tr, buffer, tr + j * 4 * STRIDE, 4);
            }
        }

        /**
         * Writes the left column, the row above and the top-left corner for one block of size
         * pixels. Missing left pixels become (byte) -127, which reads as 129 unsigned; a missing
         * row above, corner included, becomes 127, while a column-0 macroblock below the first row
         * gets 129 in its corner.
         */
        private static void fillEdges(byte[] buffer, int off, byte[] plane, int stride,
                                      int size, int mx, int my) {
            int posX = mx * size;
            int posY = my * size;
            for (int y = 0; y < size; y++) {
                buffer[off + y * STRIDE - 1] = mx > 0 ? plane[(posY + y) * stride + (posX - 1)] : (byte) -127;
            }
            if (my > 0) {
                // Copies size pixels from the last reconstructed row of the macroblock above.
                System.arraycopy(plane, (posY - 1) * stride + posX, buffer, off - STRIDE, size);
                buffer[off - STRIDE - 1] = mx > 0 ? plane[(posY - 1) * stride + (posX - 1)] : (byte) -127;
            } else {
                int left = off - STRIDE - 1;
                Arrays.fill(buffer, left, left + size + 1, (byte) 127);
            }
        }

        /**
         * Decides and reconstructs one macroblock: scores the four 16x16 luma modes, optionally
         * tries 4x4 modes subblock by subblock, then scores four chroma modes, each time keeping
         * the lowest squared error times 256 plus lambda times rate. The winner's pixels go to the
         * recon planes, and nonzero and mode contexts advance for the following macroblocks.
         */
        private void encodeMacroblock(byte[] buffer, int mx, int my) {
            int index = my * mbWidth + mx;
            initBorders(buffer, mx, my);
            // Source luma copied into the same 32-wide layout as the buffer but starting at index
            // 0, so BLOCK_OFFSETS index both arrays.
            int[] source = new int[STRIDE * 16];
            for (int y = 0; y < 16; y++) {
                System.arraycopy(yPlane, (my * 16 + y) * yStride + mx * 16,
                        source, y * STRIDE, 16);
            }
            // Snapshot of the above contexts so every trial starts from the same state, since
            // evaluateI16 updates its top array as it goes.
            int[] savedTop = new int[9];
            System.arraycopy(topNonzero, mx * 9, savedTop, 0, 9);
            // 16x16 帧内模式。
            int bestMode = -1;
            long bestI16 = Long.MAX_VALUE;
            byte[] bestBuffer = null;
            int[][] bestCoeffs = null;
            int[] top = new int[9];
            for (int m = 0; m < 4; m++) {
                // The prediction is written into the shared buffer and then copied, so each
                // trialBuffer holds its own mode's prediction, which evaluateI16 turns into a
                // reconstruction.
                Vp8Encoder.predictBlock(buffer, Y_OFF, 16, m, mx, my);
                int[][] trialCoeffs = new int[25][16];
                byte[] trialBuffer = new byte[BUF_SIZE];
                System.arraycopy(buffer, 0, trialBuffer, 0, BUF_SIZE);
                System.arraycopy(savedTop, 0, top, 0, 9);
                // Fresh context copies for every mode; leftNonzero itself must stay unchanged
                // until updateNonzero commits the final choice.
                long rate = evaluateI16(source, trialBuffer, trialCoeffs, top, leftNonzero.clone());
                long total = rate + i16ModeCost(m);
                // SSE is scaled by 256 because rates are in 1/256 bit. Example: SSE 1000 and rate
                // 4096 with lambda 2 score 256000 + 8192 = 264192.
                long score = sse16(source, trialBuffer, Y_OFF, 16) * 256 + lambdaI16 * total;
                if (score < bestI16) {
                    bestI16 = score;
                    bestMode = m;
                    bestBuffer = trialBuffer;
                    bestCoeffs = trialCoeffs;
                }
            }
            boolean doI4 = false;
            int[] modes = new int[16];
            int[][] i4Coeffs = new int[25][16];
            // 4x4 search: costs accumulate subblock by subblock, and the loop condition stops as
            // soon as the running total reaches the best 16x16 score.
            if (effort >= 2) {
                // Starts with the cost of signaling a 4x4 macroblock: bit 0 at probability 145,
                // the same bit writeModes emits.
                long cost = (long) lambdaI16 * Vp8Encoder.COST_TABLE[145][0];
                int[] top4 = new int[4];
                int[] left4 = new int[4];
                // Only the Y part of the nonzero contexts (entries 0..3) matters for 4x4 luma.
                System.arraycopy(savedTop, 0, top4, 0, 4);
                System.arraycopy(leftNonzero, 0, left4, 0, 4);
                int[] tmp = new int[16];
                int[] levels = new int[16];
                for (int sub = 0; sub < 16 && cost < bestI16; sub++) {
                    int x = sub & 3;
                    int y = sub >> 2;
                    int offset = Y_OFF + Vp8Encoder.BLOCK_OFFSETS[sub];
                    // Neighbor modes for the mode-cost context come from this macroblock's already
                    // decided subblocks, or from topModes and leftModes at its edges.
                    int above = y > 0 ? modes[sub - 4] : topModes[mx * 4 + x];
                    int left = x > 0 ? modes[sub - 1] : leftModes[y];
                    // Token context 0..2: how many of the above and left subblocks had nonzero
                    // levels.
                    int ctx = top4[x] + left4[y];
                    long bestSub = Long.MAX_VALUE;
                    int mode4 = 0;
                    byte[] subBuf = new byte[16];
                    int[] subLevels = new int[16];
                    for (int m = 0; m < NUM_I4_MODES; m++) {
                        // Each mode is predicted, transformed, quantized and reconstructed in
                        // place in the shared buffer; quantize replaces tmp with dequantized
                        // values, so the reconstruction uses exactly the levels that would be
                        // coded.
                        Vp8Encoder.predictSubblock(buffer, offset, m);
                        Vp8Encoder.forwardDct(source, Vp8Encoder.BLOCK_OFFSETS[sub], buffer, offset, tmp);
                        yQuant.quantize(tmp, levels, 0);
                        Vp8Encoder.inverseDctAdd(tmp, buffer, offset);
                        long d = sse4(source, Vp8Encoder.BLOCK_OFFSETS[sub], buffer, offset);
                        long total = Vp8Encoder.residualCost(levels, 0, coeffProbs[TYPE_I4], ctx)
                                + i4ModeCost(m, above, left);
                        long score = d * 256 + lambdaI16 * total;
                        if (score < bestSub) {
                            bestSub = score;
                            mode4 = m;
                            copyBlockOut(buffer, offset, subBuf);
                            System.arraycopy(levels, 0, subLevels, 0, 16);
                        }
                    }
                    // Puts the best mode's reconstructed pixels back, since the last mode tried
                    // left its own there; later subblocks predict from these pixels.
                    copyBlockIn(subBuf, buffer, offset);
                    modes[sub] = mode4;
                    i4Coeffs[sub] = subLevels;
                    // A subblock counts as nonzero if any level from position 0 is nonzero; the
                    // flag becomes the above context for the subblock below and the left context
                    // for the one to its right.
                    int nz = Vp8Encoder.hasNonzeroFrom(subLevels, 0) ? 1 : 0;
                    top4[x] = nz;
                    left4[y] = nz;
                    cost += bestSub;
                }
                // If the loop stopped early, cost is not below bestI16 and the 16x16 choice
                // stands.
                doI4 = cost < bestI16;
            }
            // Committing 16x16 overwrites the 4x4 trials left in the buffer; modes is filled with
            // the 16x16 mode so it can serve as 4x4 mode context for later neighbors.
            if (!doI4) {
                System.arraycopy(bestBuffer, 0, buffer, 0, BUF_SIZE);
                blockCoeffs[index] = bestCoeffs;
                i16Mode[index] = bestMode;
                Arrays.fill(modes, bestMode);
            } else {
                blockCoeffs[index] = i4Coeffs;
                i4Modes[index] = modes;
            }
            isI4[index] = doI4;
            // 色度 8x8。
            int[] chroma = new int[STRIDE * 16];
            // Chroma source in the 32-wide layout: U in columns 0..7, V in columns 16..23.
            for (int y = 0; y < 8; y++) {
                System.arraycopy(uPlane, (my * 8 + y) * uvStride + mx * 8, chroma, y * STRIDE, 8);
                System.arraycopy(vPlane, (my * 8 + y) * uvStride + mx * 8, chroma, y * STRIDE + 16, 8);
            }
            long bestUv = Long.MAX_VALUE;
            int bestUvM = 0;
            byte[] bestUvBuf = null;
            int[][] bestUvCo = null;
            for (int m = 0; m < 4; m++) {
                // Cloned after luma is final, so each trial carries the committed luma pixels.
                byte[] trialBuffer = buffer.clone();
                Vp8Encoder.predictBlock(trialBuffer, U_OFF, 8, m, mx, my);
                Vp8Encoder.predictBlock(trialBuffer, V_OFF, 8, m, mx, my);
                int[][] trialCoeffs = new int[8][16];
                int[] uTop = new int[4];
                int[] vTop = new int[4];
                // Each plane's context array holds its two above flags at 0..1 and its two left
                // flags at 2..3, the layout evaluateChroma indexes.
                System.arraycopy(savedTop, 4, uTop, 0, 2);
                System.arraycopy(savedTop, 6, vTop, 0, 2);
                System.arraycopy(leftNonzero, 4, uTop, 2, 2);
                System.arraycopy(leftNonzero, 6, vTop, 2, 2);
                long rate = evaluateChroma(chroma, 0, trialBuffer, U_OFF, trialCoeffs, 0, uTop)
                        + evaluateChroma(chroma, 16, trialBuffer, V_OFF, trialCoeffs, 4, vTop);
                long total = rate + uvModeCost(m);
                long score = sseChroma(chroma, trialBuffer) * 256 + lambdaUv * total;
                if (score < bestUv) {
                    bestUv = score;
                    bestUvM = m;
                    bestUvBuf = trialBuffer;
                    bestUvCo = trialCoeffs;
                }
            }
            // Copies back from the U block's top-left corner (row 17, column 7) to the end of the
            // buffer, which covers both chroma blocks but none of the luma rows.
            System.arraycopy(bestUvBuf, U_OFF - STRIDE - 1, buffer,
                    U_OFF - STRIDE - 1,
                    BUF_SIZE - (U_OFF - STRIDE - 1));
            uvMode[index] = bestUvM;
            // Chroma levels go to slots 16..23, U first and V second, matching evaluateChroma's
            // coeffOffset 0 and 4.
            for (int i = 0; i < 8; i++) {
                blockCoeffs[index][16 + i] = bestUvCo[i];
            }
            // 重建像素拷回平面。
            for (int y = 0; y < 16; y++) {
                // The reconstruction is stored in the recon planes, where initBorders finds the
                // edges for the macroblocks to the right and below.
                System.arraycopy(buffer, Y_OFF + y * STRIDE,
                        yRecon, (my * 16 + y) * yStride + mx * 16, 16);
            }
            for (int y = 0; y < 8; y++) {
                System.arraycopy(buffer, U_OFF + y * STRIDE,
                        uRecon, (my * 8 + y) * uvStride + mx * 8, 8);
                System.arraycopy(buffer, V_OFF + y * STRIDE,
                        vRecon, (my * 8 + y) * uvStride + mx * 8, 8);
            }
            // Must run after blockCoeffs and isI4 for this index are stored, because it reads
            // them.
            updateNonzero(index, mx);
            // 记录供下个宏块的模式上下文。
            for (int i = 0; i < 4; i++) {
                // The bottom row of modes becomes the above context for this column in the next
                // macroblock row; the right column becomes the left context for the next
                // macroblock.
                topModes[mx * 4 + i] = modes[12 + i];
                leftModes[i] = modes[i * 4 + 3];
            }
        }

        /**
         * Sets skip for the macroblock and advances topNonzero and leftNonzero by the same rules
         * recordBits applies when writing tokens, so the contexts used for cost estimates and for
         * writing agree.
         */
        private void updateNonzero(int index, int mx) {
            int[][] blocks = blockCoeffs[index];
            boolean i4 = isI4[index];
            boolean any = false;
            // In a 16x16 macroblock the Y blocks' DC lives in the Y2 block, so their flags count
            // from position 1.
            int first = i4 ? 0 : 1;
            if (!i4) {
                any |= Vp8Encoder.hasNonzeroFrom(blocks[24], 0);
            }
            for (int i = 0; i < 16; i++) {
                any |= Vp8Encoder.hasNonzeroFrom(blocks[i], first);
            }
            for (int i = 16; i < 24; i++) {
                any |= Vp8Encoder.hasNonzeroFrom(blocks[i], 0);
            }
            skip[index] = !any;
            int top = mx * 9;
            // Skipped macroblocks clear their flags; a skipped 4x4 macroblock leaves entry 8
            // untouched, so the Y2 context passes through to the next 16x16 macroblock.
            if (skip[index]) {
                for (int i = 0; i < 8; i++) {
                    topNonzero[top + i] = 0;
                    leftNonzero[i] = 0;
                }
                if (!i4) {
                    topNonzero[top + 8] = 0;
                    leftNonzero[8] = 0;
                }
            } else {
                if (!i4) {
                    int nz = Vp8Encoder.hasNonzeroFrom(blocks[24], 0) ? 1 : 0;
                    topNonzero[top + 8] = nz;
                    leftNonzero[8] = nz;
                }
                // Later subblocks overwrite earlier ones, so each column entry ends with the
                // bottom subblock's flag and each row entry with the rightmost one's.
                for (int i = 0; i < 16; i++) {
                    int nz = Vp8Encoder.hasNonzeroFrom(blocks[i], first) ? 1 : 0;
                    topNonzero[top + (i & 3)] = nz;
                    leftNonzero[i >> 2] = nz;
                }
                for (int j = 0; j < 2; j++) {
                    for (int i = 0; i < 4; i++) {
                        int nz = Vp8Encoder.hasNonzeroFrom(blocks[16 + j * 4 + i], 0) ? 1 : 0;
                        // For U (j = 0) and V (j = 1), block i sets column flag 4 + 2j + (i & 1)
                        // and row flag 4 + 2j + (i >> 1).
                        topNonzero[top + 4 + j * 2 + (i & 1)] = nz;
                        leftNonzero[4 + j * 2 + (i >> 1)] = nz;
                    }
                }
            }
        }

        /** 评估 16x16 模式：变换、量化并重建亮度块，返回系数开销。 */
        private long evaluateI16(int[] source, byte[] buffer, int[][] coeffs,
                                 int[] top, int[] left) {
            // Takes the residuals of all 16 subblocks, moves their DCs into a separate set,
            // quantizes that set through the Walsh-Hadamard transform as the Y2 block in
            // coeffs[24], then quantizes each block's AC from position 1. DCs rebuilt from the
            // dequantized Y2 values go back into each block before its inverse transform, so
            // buffer ends up holding the reconstruction; top and left track nonzero flags between
            // subblocks.
            int[][] tmpBlocks = new int[16][16];
            int[] dcs = new int[16];
            for (int i = 0; i < 16; i++) {
                Vp8Encoder.forwardDct(source, Vp8Encoder.BLOCK_OFFSETS[i], buffer,
                        Y_OFF + Vp8Encoder.BLOCK_OFFSETS[i], tmpBlocks[i]);
                dcs[i] = tmpBlocks[i][0];
                // The DC slot is emptied here and refilled with the rebuilt DC at the end of the
                // second loop.
                tmpBlocks[i][0] = 0;
            }
            int[] wht = new int[16];
            // forwardWht turns the 16 DCs into the Y2 block. After quantize, wht holds dequantized
            // values, and inverseWht turns them back into 16 DCs.
            Vp8Encoder.forwardWht(dcs, wht);
            y2Quant.quantize(wht, coeffs[24], 0);
            // The Y2 context uses entry 8 of the above and left flags.
            long rate = Vp8Encoder.residualCost(coeffs[24], 0, coeffProbs[TYPE_I16_DC], top[8] + left[8]);
            // 由反量化后的 DC 系数重建 16 个 DC。
            int[] y2Rec = new int[16];
            Vp8Encoder.inverseWht(wht, y2Rec);
            for (int i = 0; i < 16; i++) {
                // Position 1 start leaves the DC slot of each Y level block empty, matching
                // TYPE_I16_AC coding in recordBits.
                yQuant.quantize(tmpBlocks[i], coeffs[i], 1);
                int x = i & 3;
                int y = i >> 2;
                rate += Vp8Encoder.residualCost(coeffs[i], 1, coeffProbs[TYPE_I16_AC], top[x] + left[y]);
                int nz = Vp8Encoder.hasNonzeroFrom(coeffs[i], 1) ? 1 : 0;
                top[x] = nz;
                left[y] = nz;
                // The rebuilt DC replaces the DC slot before the inverse transform, so the pixels
                // include the Y2 quantization error too.
                tmpBlocks[i][0] = y2Rec[i];
                Vp8Encoder.inverseDctAdd(tmpBlocks[i], buffer, Y_OFF + Vp8Encoder.BLOCK_OFFSETS[i]);
            }
            return rate;
        }

        /**
         * Same work as the AC loop of evaluateI16 for one 8x8 chroma block split into four 4x4
         * blocks, with context[x] and context[2 + y] holding the above and left flags.
         */
        private long evaluateChroma(int[] source, int srcOffset, byte[] buffer, int bufOffset,
                                    int[][] coeffs, int coeffOffset, int[] context) {
            long rate = 0;
            int[] tmp = new int[16];
            for (int s = 0; s < 4; s++) {
                Vp8Encoder.forwardDct(source, srcOffset + Vp8Encoder.SUB_BLOCK_OFFSETS[s],
                        buffer, bufOffset + Vp8Encoder.SUB_BLOCK_OFFSETS[s], tmp);
                uvQuant.quantize(tmp, coeffs[coeffOffset + s], 0);
                int x = s & 1;
                int y = s >> 1;
                rate += Vp8Encoder.residualCost(coeffs[coeffOffset + s], 0, coeffProbs[TYPE_CHROMA], context[x] + context[2 + y]);
                int nz = Vp8Encoder.hasNonzeroFrom(coeffs[coeffOffset + s], 0) ? 1 : 0;
                context[x] = nz;
                context[2 + y] = nz;
                Vp8Encoder.inverseDctAdd(tmp, buffer, bufOffset + Vp8Encoder.SUB_BLOCK_OFFSETS[s]);
            }
            return rate;
        }

        /**
         * Sum of squared differences over a size x size block; source is read from index 0 and
         * buffer from offset, both with row stride 32.
         */
        private static long sse16(int[] source, byte[] buffer, int offset, int size) {
            long sum = 0;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int d = source[y * STRIDE + x] - (buffer[offset + y * STRIDE + x] & 0xff);
                    sum += d * d;
                }
            }
            return sum;
        }

        private static long sse4(int[] source, int srcOffset, byte[] buffer, int bufOffset) {
            long sum = 0;
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    int d = source[srcOffset + y * STRIDE + x] - (buffer[bufOffset + y * STRIDE + x] & 0xff);
                    sum += d * d;
                }
            }
            return sum;
        }

        /**
         * U and V errors are added together, with the V source read from column 16.
         */
        private static long sseChroma(int[] source, byte[] buffer) {
            long sum = 0;
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    int du = source[y * STRIDE + x] - (buffer[U_OFF + y * STRIDE + x] & 0xff);
                    int dv = source[y * STRIDE + 16 + x] - (buffer[V_OFF + y * STRIDE + x] & 0xff);
                    sum += du * du + dv * dv;
                }
            }
            return sum;
        }

        /**
         * Saves a 4x4 block from the 32-wide buffer into 16 contiguous bytes; copyBlockIn writes
         * it back.
         */
        private static void copyBlockOut(byte[] buffer, int offset, byte[] block) {
            for (int y = 0; y < 4; y++) {
                System.arraycopy(buffer, offset + y * STRIDE, block, y * 4, 4);
            }
        }

        private static void copyBlockIn(byte[] block, byte[] buffer, int offset) {
            for (int y = 0; y < 4; y++) {
                System.arraycopy(block, y * 4, buffer, offset + y * STRIDE, 4);
            }
        }

        /**
         * Rate of signaling a 16x16 mode along the bits writeModes emits: 1 at 145, then 156, then
         * 128 or 163. Example: TM (1) costs COST_TABLE[145][1] + COST_TABLE[156][1] +
         * COST_TABLE[128][1].
         */
        private static long i16ModeCost(int mode) {
            long rate = Vp8Encoder.COST_TABLE[145][1];
            if (mode == 1 || mode == 3) {
                rate += Vp8Encoder.COST_TABLE[156][1] + Vp8Encoder.COST_TABLE[128][mode == 1 ? 1 : 0];
            } else {
                rate += Vp8Encoder.COST_TABLE[156][0] + Vp8Encoder.COST_TABLE[163][mode == 2 ? 1 : 0];
            }
            return rate;
        }

        /**
         * Chroma mode rate along writeModes' tree: DC stops after probability 142, VE (2) after
         * 114, and TM (1) and HE (3) take a final bit at 183.
         */
        private static long uvModeCost(int mode) {
            if (mode == 0) {
                return Vp8Encoder.COST_TABLE[142][0];
            }
            long rate = Vp8Encoder.COST_TABLE[142][1];
            if (mode == 2) {
                return rate + Vp8Encoder.COST_TABLE[114][0];
            }
            return rate + Vp8Encoder.COST_TABLE[114][1] + Vp8Encoder.COST_TABLE[183][mode != 3 ? 1 : 0];
        }

        /**
         * Mirrors writeModeTree bit for bit. probs holds the node probabilities chosen by the
         * above and left modes.
         */
        private static long i4ModeCost(int mode, int top, int left) {
            // Example: mode 5 costs bit 1 at probs[0], probs[1] and probs[2], bit 0 at probs[3],
            // then bit 1 at probs[4] and probs[5].
            int[] probs = Vp8Tables.I4_MODE_PROBS[top][left];
            long rate = Vp8Encoder.COST_TABLE[probs[0]][mode != 0 ? 1 : 0];
            if (mode == 0) {
                return rate;
            }
            rate += Vp8Encoder.COST_TABLE[probs[1]][mode != 1 ? 1 : 0];
            if (mode == 1) {
                return rate;
            }
            rate += Vp8Encoder.COST_TABLE[probs[2]][mode != 2 ? 1 : 0];
            if (mode == 2) {
                return rate;
            }
            if (mode < 6) {
                rate += Vp8Encoder.COST_TABLE[probs[3]][0];
                rate += Vp8Encoder.COST_TABLE[probs[4]][mode != 3 ? 1 : 0];
                if (mode == 3) {
                    return rate;
                }
                rate += Vp8Encoder.COST_TABLE[probs[5]][mode != 4 ? 1 : 0];
                return rate;
            }
            rate += Vp8Encoder.COST_TABLE[probs[3]][1];
            rate += Vp8Encoder.COST_TABLE[probs[6]][mode != 6 ? 1 : 0];
            if (mode == 6) {
                return rate;
            }
            rate += Vp8Encoder.COST_TABLE[probs[7]][mode != 7 ? 1 : 0];
            if (mode == 7) {
                return rate;
            }
            rate += Vp8Encoder.COST_TABLE[probs[8]][mode != 8 ? 1 : 0];
            return rate;
        }

        /**
         * Turns the stored decisions into a frame. A statistics pass counts every token-tree bit,
         * probabilities that pay for their own update replace coeffProbs entries, a second pass
         * writes the tokens with those probabilities, and last the first partition carries the
         * header, updates and modes. Tokens must be written after the update step because
         * encodeBlock reads coeffProbs.
         */
        private byte[] buildBitstream() {
            // 1. 最优概率统计。
            long[][][][][] stats = new long[4][8][3][11][2];
            int count = mbWidth * mbHeight;
            int skipCount = 0;
            for (boolean s : skip) {
                skipCount += s ? 1 : 0;
            }
            // Counting needs no probabilities: the bits depend only on levels and contexts, and
            // with a null token encoder no extra or sign bits are written.
            recordBits((type, band, context, node, bit) -> stats[type][band][context][node][bit]++, null);
            // 更新策略：按统计得出候选概率，连同更新标志开销重算比特开销，比原开销小时更新。
            int[][][][] probUpdate = new int[4][8][3][11];
            for (int t = 0; t < 4; t++) {
                for (int b = 0; b < 8; b++) {
                    for (int c = 0; c < 3; c++) {
                        for (int p = 0; p < 11; p++) {
                            long zeros = stats[t][b][c][p][0];
                            long ones = stats[t][b][c][p][1];
                            int prob = coeffProbs[t][b][c][p];
                            int update = Vp8Tables.COEFF_UPDATE_PROBS[t][b][c][p];
                            long total = zeros + ones;
                            // Candidate probability of a 0 bit, scaled to 255. Example: 30 zeros
                            // and 10 ones give 255 - 2550 / 40 = 255 - 63 = 192.
                            int newP = ones == 0 ? 255 : (int) (255 - ones * 255 / total);
                            newP = Math.max(1, Math.min(255, newP));
                            // Both costs include the update flag at COEFF_UPDATE_PROBS; the new
                            // cost also pays 8 bits (8 << 8 in 1/256 bit) for sending the value.
                            // Entries never used keep the default because total is 0.
                            long oldCost = zeros * Vp8Encoder.COST_TABLE[prob][0]
                                    + ones * Vp8Encoder.COST_TABLE[prob][1]
                                    + Vp8Encoder.COST_TABLE[update][0];
                            long newCost = zeros * Vp8Encoder.COST_TABLE[newP][0]
                                    + ones * Vp8Encoder.COST_TABLE[newP][1]
                                    + Vp8Encoder.COST_TABLE[update][1] + (8 << 8);
                            if (total > 0 && newCost < oldCost) {
                                coeffProbs[t][b][c][p] = newP;
                                probUpdate[t][b][c][p] = 1;
                            } else {
                                coeffProbs[t][b][c][p] = prob;
                            }
                        }
                    }
                }
            }
            // 2. 系数 token 编码（使用最优概率）。
            int skipProb = 255;
            boolean anySkip = skipCount > 0;
            if (anySkip) {
                // skipProb is the probability of a 0 bit, a coded macroblock. Example: 100
                // macroblocks with 20 skipped give 255 * 80 / 100 = 204.
                skipProb = Math.max(1, Math.min(255, (int) (255L * (count - skipCount) / count)));
            }
            BoolEncoder tokens = new BoolEncoder();
            // Token pass: sink is null, so encodeBlock writes each tree bit with coeffProbs, and
            // extra and sign bits go straight to tokens.
            recordBits(null, tokens);
            byte[] tokenBytes = tokens.finish();
            // 3. 首分区（头 + 概率表 + 宏块头 + 模式）。
            BoolEncoder part0 = new BoolEncoder();
            // Keyframe header fields in the order the first partition carries them, each written
            // at even odds.
            part0.putBit(0); // 色彩空间。
            part0.putBit(0); // 像素钳位类型。
            part0.putBit(0); // 不分段。
            int level = computeFilterStrength();
            part0.putBit(0); // 滤波类型。
            part0.putBits(level, 6);
            part0.putBits(0, 3); // sharpness。
            part0.putBit(0); // delta 未启用。
            part0.putBits(0, 2); // 单个系数分区。
            // The quantizer index takes 7 bits, followed by five delta fields of which only the
            // chroma DC delta is nonzero.
            part0.putBits(baseQuant, 7);
            part0.putSigned(0, 4); // ydc。
            part0.putSigned(0, 4); // y2dc。
            part0.putSigned(0, 4); // y2ac。
            // -2 is written as flag 1 and then (2 << 1) | 1 = 5 in 5 bits, 00101: magnitude first,
            // sign last.
            part0.putSigned(-2, 4); // uvdc。
            part0.putSigned(0, 4); // uvac。
            part0.putBit(0); // 未刷新熵概率。
            // 系数概率更新。
            for (int t = 0; t < 4; t++) {
                for (int b = 0; b < 8; b++) {
                    for (int c = 0; c < 3; c++) {
                        for (int p = 0; p < 11; p++) {
                            int updated = probUpdate[t][b][c][p];
                            // One flag per probability in [type][band][context][node] order,
                            // followed by the 8-bit value when set.
                            part0.putBitProb(updated, Vp8Tables.COEFF_UPDATE_PROBS[t][b][c][p]);
                            if (updated != 0) {
                                part0.putBits(coeffProbs[t][b][c][p], 8);
                            }
                        }
                    }
                }
            }
            // Per-macroblock skip flags are enabled only when at least one macroblock is skipped.
            part0.putBit(anySkip ? 1 : 0);
            if (anySkip) {
                part0.putBits(skipProb, 8);
            }
            writeModes(part0, anySkip, skipProb);
            byte[] partition0 = part0.finish();
            // The length must fit the frame tag field described by MAX_PARTITION_SIZE.
            if (partition0.length > MAX_PARTITION_SIZE) {
                throw new IllegalArgumentException("the image is too large and detailed for one VP8 mode partition");
            }
            // 4. 帧头组装。
            ByteArrayOutputStream out = new ByteArrayOutputStream(partition0.length + tokenBytes.length + 10);
            // 24-bit tag written low byte first: bit 0 = 0 marks a keyframe, bits 1..3 the version
            // 0, bit 4 show frame, bits 5..23 the first partition length. Example: a 1000-byte
            // partition gives 0x10 | 32000 = 0x7D10, written as 0x10, 0x7D, 0x00.
            int frameTag = 0x10 | (partition0.length << 5);
            out.write(frameTag);
            out.write(frameTag >>> 8);
            out.write(frameTag >>> 16);
            // Three fixed start-code bytes that the VP8 keyframe header requires.
            out.write(157);
            out.write(1);
            out.write(42);
            // Width and height in 16 bits each, low byte first; both are at most 16383, so their
            // top two scaling bits are 0.
            out.write(width);
            out.write(width >>> 8);
            out.write(height);
            out.write(height >>> 8);
            // The first partition precedes the single token partition announced by the 2-bit
            // partition field.
            out.writeBytes(partition0);
            out.writeBytes(tokenBytes);
            return out.toByteArray();
        }

        private int computeFilterStrength() {
            // 滤波强度随 AC 量化步长增大。
            int level = Math.min(Vp8Tables.AC_TABLE[baseQuant] >> 2, 63);
            level = level * 300 / 256;
            return level < 2 ? 0 : Math.min(63, level);
        }

        /** 按宏块顺序遍历所有系数块：sink 不为空时统计比特，否则写入 tokens。 */
        private void recordBits(BlockBitSink sink, BoolEncoder tokens) {
            // Walks every macroblock with the same context rules as updateNonzero, passing each
            // non-skipped block to encodeBlock: the Y2 block first for 16x16 macroblocks, then 16
            // Y blocks in raster order, then four U and four V blocks. It runs twice, once
            // counting through sink and once writing through tokens, so both passes see identical
            // contexts.
            int[] topNz = new int[mbWidth * 9];
            int[] leftNz = new int[9];
            for (int r = 0; r < mbHeight; r++) {
                Arrays.fill(leftNz, 0);
                for (int mx = 0; mx < mbWidth; mx++) {
                    int index = r * mbWidth + mx;
                    int top = mx * 9;
                    boolean i4 = isI4[index];
                    // Skipped macroblocks write nothing and only clear their contexts.
                    if (skip[index]) {
                        for (int i = 0; i < 8; i++) {
                            topNz[top + i] = 0;
                            leftNz[i] = 0;
                        }
                        if (!i4) {
                            topNz[top + 8] = 0;
                            leftNz[8] = 0;
                        }
                        continue;
                    }
                    int[][] blocks = blockCoeffs[index];
                    int first = 0;
                    int type = TYPE_I4;
                    // 16x16 macroblocks code the Y2 block as type 1 and then the Y blocks as type
                    // 0 from position 1; 4x4 macroblocks code Y blocks as type 3 from position 0.
                    if (!i4) {
                        boolean nz = encodeBlock(blocks[24], 0, TYPE_I16_DC,
                                topNz[top + 8] + leftNz[8], sink, tokens);
                        topNz[top + 8] = nz ? 1 : 0;
                        leftNz[8] = nz ? 1 : 0;
                        first = 1;
                        type = TYPE_I16_AC;
                    }
                    for (int i = 0; i < 16; i++) {
                        int x = i & 3;
                        int y = i >> 2;
                        boolean nz = encodeBlock(blocks[i], first, type,
                                topNz[top + x] + leftNz[y], sink, tokens);
                        topNz[top + x] = nz ? 1 : 0;
                        leftNz[y] = nz ? 1 : 0;
                    }
                    for (int j = 0; j < 2; j++) {
                        for (int i = 0; i < 4; i++) {
                            int x = i & 1;
                            int y = i >> 1;
                            // left and ctx index the chroma part of the flag arrays: U at 4..5, V
                            // at 6..7.
                            int left = 4 + j * 2 + y;
                            int ctx = top + 4 + j * 2 + x;
                            boolean nz = encodeBlock(blocks[16 + j * 4 + i], 0, TYPE_CHROMA,
                                    topNz[ctx] + leftNz[left], sink, tokens);
                            topNz[ctx] = nz ? 1 : 0;
                            leftNz[left] = nz ? 1 : 0;
                        }
                    }
                }
            }
        }

        /**
         * Adapts the shared coefficient walk to one of two outputs: counting into sink during the
         * statistics pass, or writing each tree bit with this type's current probabilities.
         */
        private boolean encodeBlock(int[] coeffs, int first, int type, int ctx,
                                    BlockBitSink sink, BoolEncoder tokens) {
            int[][][] probs = coeffProbs[type];
            return Vp8Encoder.encodeCoefficients(coeffs, first, ctx, (band, context, node, bit) -> {
                if (sink != null) {
                    sink.bit(type, band, context, node, bit);
                } else {
                    tokens.putBitProb(bit, probs[band][context][node]);
                }
            }, tokens);
        }

        /**
         * Writes the mode data of each macroblock into the first partition: the optional skip
         * flag, the luma choice with either one 16x16 mode or 16 context-coded 4x4 modes, and the
         * chroma mode. top and left mirror topModes and leftModes in encodeMacroblock, so written
         * contexts match those used for costs.
         */
        private void writeModes(BoolEncoder enc, boolean anySkip, int skipProb) {
            int[] top = new int[mbWidth * 4];
            int[] left = new int[4];
            for (int r = 0; r < mbHeight; r++) {
                Arrays.fill(left, 0);
                for (int mx = 0; mx < mbWidth; mx++) {
                    int index = r * mbWidth + mx;
                    if (anySkip) {
                        enc.putBitProb(skip[index] ? 1 : 0, skipProb);
                    }
                    int[] modes = new int[16];
                    if (!isI4[index]) {
                        // Bit 1 at probability 145 marks 16x16. Example: HE (3) then writes 1 at
                        // 156 and 0 at 128.
                        enc.putBitProb(1, 145);
                        int mode = i16Mode[index];
                        if (mode == 1 || mode == 3) {
                            enc.putBitProb(1, 156);
                            enc.putBitProb(mode == 1 ? 1 : 0, 128);
                        } else {
                            enc.putBitProb(0, 156);
                            enc.putBitProb(mode == 2 ? 1 : 0, 163);
                        }
                        Arrays.fill(modes, mode);
                    } else {
                        enc.putBitProb(0, 145);
                        modes = i4Modes[index];
                        // Each 4x4 mode is coded with probabilities chosen by its above and left
                        // modes, taken from inside the macroblock or from the neighbor contexts.
                        for (int i = 0; i < 16; i++) {
                            int x = i & 3;
                            int y = i >> 2;
                            int a = y > 0 ? modes[i - 4] : top[mx * 4 + x];
                            int l = x > 0 ? modes[i - 1] : left[y];
                            writeModeTree(enc, modes[i], Vp8Tables.I4_MODE_PROBS[a][l]);
                        }
                    }
                    for (int i = 0; i < 4; i++) {
                        top[mx * 4 + i] = modes[12 + i];
                        left[i] = modes[i * 4 + 3];
                    }
                    int uv = uvMode[index];
                    // Chroma tree: DC (0) splits off first, then VE (2), then TM (1) with bit 1
                    // against HE (3) with bit 0.
                    enc.putBitProb(uv != 0 ? 1 : 0, 142);
                    if (uv != 0) {
                        enc.putBitProb(uv != 2 ? 1 : 0, 114);
                        if (uv != 2) {
                            enc.putBitProb(uv != 3 ? 1 : 0, 183);
                        }
                    }
                }
            }
        }

        /** 写出 4x4 帧内模式树。 */
        private static void writeModeTree(BoolEncoder enc, int mode, int[] probs) {
            // Binary tree over mode numbers: the first three nodes peel off modes 0, 1 and 2, and
            // node 3 splits 3..5 from 6..9. Example: mode 8 writes 1 at probs[0], probs[1],
            // probs[2], probs[3], probs[6] and probs[7], then 0 at probs[8].
            enc.putBitProb(mode != 0 ? 1 : 0, probs[0]);
            if (mode == 0) return;
            enc.putBitProb(mode != 1 ? 1 : 0, probs[1]);
            if (mode == 1) return;
            enc.putBitProb(mode != 2 ? 1 : 0, probs[2]);
            if (mode == 2) return;
            boolean high = mode >= 6;
            enc.putBitProb(high ? 1 : 0, probs[3]);
            if (!high) {
                enc.putBitProb(mode != 3 ? 1 : 0, probs[4]);
                if (mode == 3) return;
                enc.putBitProb(mode != 4 ? 1 : 0, probs[5]);
            } else {
                enc.putBitProb(mode != 6 ? 1 : 0, probs[6]);
                if (mode == 6) return;
                enc.putBitProb(mode != 7 ? 1 : 0, probs[7]);
                if (mode == 7) return;
                enc.putBitProb(mode != 8 ? 1 : 0, probs[8]);
            }
        }

        /**
         * Receives every token-tree bit with its type, band, context and node, which index the
         * stats array.
         */
        interface BlockBitSink {
            void bit(int type, int band, int ctx, int node, int bit);
        }
    }

    /**
     * 按 quality（0-100）映射到 VP8 量化器索引（0-127，越小质量越高）。
     *
     * <p>两段映射，q 为 quality/100：低于 0.75 用 {@code 127 * (1 - ∛(2q/3))}，
     * 其余用 {@code 127 * (1 - ∛(2q - 1))}。
     */
    static int qualityToQuantizer(int quality) {
        // Examples: quality 100 gives f = 1 and index 0; quality 75 gives f = 0.5, 127 * (1 -
        // 0.794) = 26.2, index 26; quality 50 gives f = 0.333, 127 * 0.307 = 38.9, index 38;
        // quality 0 gives 127.
        double q = quality / 100.0;
        double f = q < 0.75 ? q * (2.0 / 3.0) : 2 * q - 1;
        return Math.max(0, Math.min(127, (int) (127 * (1 - Math.cbrt(f)))));
    }

    /** 量化器因子：DC 与 AC 分离的量化步长、倒数、偏移与零阈值。 */
    static final class QuantFactors {
        /**
         * Per-position values in raster order of a 4x4 block; position 0 is DC and 1..15 share the
         * AC values.
         */
        final int[] quant = new int[16];
        final int[] invQuant = new int[16];
        final int[] bias = new int[16];
        final int[] zeroThreshold = new int[16];
        final int[] sharpen = new int[16];

        /**
         * Only positions 0 and 1 are computed; 2..15 copy position 1, and planeType selects the
         * BIAS row.
         */
        QuantFactors(int dc, int ac, int planeType) {
            quant[0] = dc;
            quant[1] = ac;
            for (int i = 0; i < 2; i++) {
                int k = Vp8Tables.BIAS[planeType][i > 0 ? 1 : 0];
                invQuant[i] = (1 << QFIX) / quant[i];
                bias[i] = k << 9;
                // level = (abs * invQuant + bias) >> 17 is 0 exactly when abs * invQuant <= 2^17 -
                // 1 - bias, so dividing that bound by invQuant gives the largest magnitude that
                // quantizes to 0. Example with step 10 and bias 0: invQuant = 13107, threshold =
                // 131071 / 13107 = 10, and 11 gives 144177 >> 17 = 1.
                zeroThreshold[i] = ((1 << QFIX) - 1 - bias[i]) / invQuant[i];
            }
            for (int i = 2; i < 16; i++) {
                quant[i] = quant[1];
                invQuant[i] = invQuant[1];
                bias[i] = bias[1];
                zeroThreshold[i] = zeroThreshold[1];
            }
            for (int i = 0; i < 16; i++) {
                // 锐化量：只有 planeType 为 0 的量化器使用锐化表，其它为 0。
                sharpen[i] = planeType == 0 ? (Vp8Tables.FREQ_SHARPENING[i] * quant[i]) >> 11 : 0;
            }
        }

        /**
         * 按 zigzag 顺序量化系数，first 之前的输出置零；coeffs 被改写为反量化值。
         *
         * @return 输出中有非零 level 时 true，否则 false
         */
        boolean quantize(int[] coeffs, int[] out, int first) {
            // Walks positions in zigzag order, reading and writing coeffs at the raster position
            // ZIGZAG[i] and out at i. The magnitude is sharpened first; values above zeroThreshold
            // get a rounded level clamped to MAX_LEVEL, and coeffs receives level times step with
            // the original sign, so a following inverse transform uses what would be coded.
            int lastNonzero = -1;
            for (int i = 0; i < first; i++) {
                out[i] = 0;
            }
            for (int i = first; i < 16; i++) {
                int pos = Vp8Tables.ZIGZAG[i];
                boolean neg = coeffs[pos] < 0;
                // 量化 abs + sharpen。
                int absCoeff = (neg ? -coeffs[pos] : coeffs[pos]) + sharpen[pos];
                if (absCoeff > zeroThreshold[pos]) {
                    // The product is taken in long so large magnitudes cannot overflow before the
                    // 17-bit shift.
                    int level = (int) (((long) absCoeff * invQuant[pos] + bias[pos]) >>> QFIX);
                    if (level > MAX_LEVEL) {
                        level = MAX_LEVEL;
                    }
                    coeffs[pos] = neg ? -level * quant[pos] : level * quant[pos];
                    out[i] = neg ? -level : level;
                    if (out[i] != 0) {
                        lastNonzero = i;
                    }
                } else {
                    out[i] = 0;
                    coeffs[pos] = 0;
                }
            }
            return lastNonzero >= 0;
        }
    }

    /**
     * Callback for each token-tree bit of one block: band and context select the probability set,
     * node the position in the tree.
     */
    interface BitSink {
        void bit(int band, int context, int node, int bit);
    }

    private Vp8Encoder() {
        throw new AssertionError("No instances");
    }

    /**
     * 将 ARGB 像素编码成一帧 VP8 keyframe。
     *
     * @param pixels  ARGB 像素，按行主序，长度为 width*height
     * @param width   图像宽度（1..16383）
     * @param height  图像高度（1..16383）
     * @param options 编码选项
     * @return 完整 VP8 流（3 字节帧标 + 7 字节起始+尺寸 + 两分区）
     */
    public static byte[] encode(int[] pixels, int width, int height, EncodeOptions options) {
        // Rejects null input, sizes outside the 14-bit VP8 range, a pixel count that differs from
        // width times height (the product is taken in long so it cannot overflow), and
        // out-of-range quality or effort, before any work is done.
        if (pixels == null || options == null) {
            throw new IllegalArgumentException("pixels and options are required");
        }
        if (width < 1 || height < 1 || width > 0x3fff || height > 0x3fff) {
            throw new IllegalArgumentException(
                    "VP8 dimensions are 1..16383, not " + width + "x" + height);
        }
        if ((long) width * height != pixels.length) {
            throw new IllegalArgumentException(
                    "a " + width + "x" + height + " image has " + ((long) width * height) + " pixels, not " + pixels.length);
        }
        if (options.quality() < 0 || options.quality() > 100) {
            throw new IllegalArgumentException("quality must be 0..100, not " + options.quality());
        }
        if (options.effort() < 0 || options.effort() > 6) {
            throw new IllegalArgumentException("effort must be 0..6, not " + options.effort());
        }
        // A new FrameEncoder per call holds all per-frame state.
        return new FrameEncoder(pixels, width, height, options).encodeFrame();
    }

    static final int[] BLOCK_OFFSETS = new int[16];
    /**
     * Offsets of the four 4x4 blocks inside an 8x8 chroma block, in raster order.
     */
    static final int[] SUB_BLOCK_OFFSETS = {0, 4, 4 * STRIDE, 4 * STRIDE + 4};

    static {
        for (int i = 0; i < 16; i++) {
            // Offset of Y subblock i in the 32-wide layout: column 4 * (i & 3), row 4 * (i >> 2).
            // Example: i = 6 gives 8 + 4 * 32 = 136.
            BLOCK_OFFSETS[i] = (i & 3) * 4 + (i >> 2) * 4 * STRIDE;
        }
    }

    /** 比特开销表：COST_TABLE[p][b] 为以概率 p 编码比特 b 的开销（比特数 * 256）。 */
    static final int[][] COST_TABLE = new int[256][2];

    static {
        // Cost of a bit in 1/256 bit, -log2 of its probability times 256, where p / 256 is the
        // probability of 0. Example: p = 128 costs 256 for either bit; p = 192 costs 106 for 0 and
        // 512 for 1.
        for (int p = 1; p < 256; p++) {
            COST_TABLE[p][0] = (int) Math.round(-Math.log(p / 256.0) / Math.log(2.0) * 256);
            COST_TABLE[p][1] = (int) Math.round(-Math.log((256 - p) / 256.0) / Math.log(2.0) * 256);
        }
        // Row 0 has no logarithm for a 0 bit, so it gets fixed values.
        COST_TABLE[0][0] = 2048;
        COST_TABLE[0][1] = 0;
    }

    /**
     * 对源与预测之差做 4x4 正 DCT。
     *
     * @param source   源像素平面
     * @param srcOff   源块偏移
     * @param pred     预测像素平面
     * @param predOff  预测块偏移
     * @param residual 16 系数输出，按行序
     */
    static void forwardDct(int[] source, int srcOff, byte[] pred, int predOff, int[] residual) {
        // Integer 4x4 transform of source minus prediction: the first loop transforms each row
        // into tmp, the second each column into residual, with fixed rounding constants. For a
        // flat residual d the DC is (4 * 32d + 7) >> 4 = 8d.
        int[] tmp = new int[16];
        for (int i = 0; i < 4; i++) {
            int s = srcOff + i * STRIDE;
            int p = predOff + i * STRIDE;
            int d0 = source[s] - (pred[p] & 0xff);
            int d1 = source[s + 1] - (pred[p + 1] & 0xff);
            int d2 = source[s + 2] - (pred[p + 2] & 0xff);
            int d3 = source[s + 3] - (pred[p + 3] & 0xff);
            int a0 = d0 + d3;
            int a1 = d1 + d2;
            int a2 = d1 - d2;
            int a3 = d0 - d3;
            tmp[i * 4] = (a0 + a1) * 8;
            tmp[1 + i * 4] = (a2 * 2217 + a3 * 5352 + 1812) >> 9;
            tmp[2 + i * 4] = (a0 - a1) * 8;
            tmp[3 + i * 4] = (a3 * 2217 - a2 * 5352 + 937) >> 9;
        }
        for (int i = 0; i < 4; i++) {
            int a0 = tmp[i] + tmp[12 + i];
            int a1 = tmp[4 + i] + tmp[8 + i];
            int a2 = tmp[4 + i] - tmp[8 + i];
            int a3 = tmp[i] - tmp[12 + i];
            residual[i] = (a0 + a1 + 7) >> 4;
            residual[4 + i] = ((a2 * 2217 + a3 * 5352 + 12000) >> 16) + (a3 != 0 ? 1 : 0);
            residual[8 + i] = (a0 - a1 + 7) >> 4;
            residual[12 + i] = (a3 * 2217 - a2 * 5352 + 51000) >> 16;
        }
    }

    /** 对 16 个 DC 做 4x4 Walsh-Hadamard 变换，结果右移 1 位。 */
    static void forwardWht(int[] input, int[] output) {
        // Walsh-Hadamard transform of the 16 DCs, indexed by subblock number in row-major order:
        // rows first, then columns, halved at the end.
        int[] tmp = new int[16];
        for (int i = 0; i < 4; i++) {
            int a0 = input[i * 4] + input[i * 4 + 2];
            int a1 = input[i * 4 + 1] + input[i * 4 + 3];
            int a2 = input[i * 4 + 1] - input[i * 4 + 3];
            int a3 = input[i * 4] - input[i * 4 + 2];
            tmp[i * 4] = a0 + a1;
            tmp[1 + i * 4] = a3 + a2;
            tmp[2 + i * 4] = a3 - a2;
            tmp[3 + i * 4] = a0 - a1;
        }
        for (int i = 0; i < 4; i++) {
            int a0 = tmp[i] + tmp[8 + i];
            int a1 = tmp[4 + i] + tmp[12 + i];
            int a2 = tmp[4 + i] - tmp[12 + i];
            int a3 = tmp[i] - tmp[8 + i];
            int b0 = a0 + a1;
            int b1 = a3 + a2;
            int b2 = a3 - a2;
            int b3 = a0 - a1;
            output[i] = b0 >> 1;
            output[4 + i] = b1 >> 1;
            output[8 + i] = b2 >> 1;
            output[12 + i] = b3 >> 1;
        }
    }

    /** 由反量化后的 DC 系数经 Walsh-Hadamard 变换还原 16 个 DC，结果右移 3 位。 */
    static void inverseWht(int[] input, int[] output) {
        // Applied to the dequantized Y2 values: columns first, then rows with +3 rounding and a
        // shift by 3; output[i] is the DC for Y subblock i.
        int[] tmp = new int[16];
        for (int i = 0; i < 4; i++) {
            int a0 = input[i] + input[12 + i];
            int a1 = input[4 + i] + input[8 + i];
            int a2 = input[4 + i] - input[8 + i];
            int a3 = input[i] - input[12 + i];
            tmp[i] = a0 + a1;
            tmp[8 + i] = a0 - a1;
            tmp[4 + i] = a3 + a2;
            tmp[12 + i] = a3 - a2;
        }
        for (int i = 0; i < 4; i++) {
            int dc = tmp[i * 4] + 3;
            int a0 = dc + tmp[3 + i * 4];
            int a1 = tmp[1 + i * 4] + tmp[2 + i * 4];
            int a2 = tmp[1 + i * 4] - tmp[2 + i * 4];
            int a3 = dc - tmp[3 + i * 4];
            output[i * 4] = (a0 + a1) >> 3;
            output[i * 4 + 1] = (a3 + a2) >> 3;
            output[i * 4 + 2] = (a0 - a1) >> 3;
            output[i * 4 + 3] = (a3 - a2) >> 3;
        }
    }

    /**
     * Returns v times (1 + 20091 / 65536) in fixed point; multiply35468 returns v times 35468 /
     * 65536.
     */
    private static int multiply20091(int v) {
        return ((v * 20091) >> 16) + v;
    }

    private static int multiply35468(int v) {
        return (v * 35468) >> 16;
    }

    /**
     * Inverse 4x4 transform of dequantized coefficients, added to the prediction already in buffer
     * and clipped to 0..255: columns go into tmp, then rows finish with +4 rounding and a shift by
     * 3.
     */
    static void inverseDctAdd(int[] residual, byte[] buffer, int offset) {
        int[] tmp = new int[16];
        for (int i = 0; i < 4; i++) {
            int a = residual[i] + residual[8 + i];
            int b = residual[i] - residual[8 + i];
            int c = multiply35468(residual[4 + i]) - multiply20091(residual[12 + i]);
            int d = multiply20091(residual[4 + i]) + multiply35468(residual[12 + i]);
            tmp[i * 4] = a + d;
            tmp[i * 4 + 1] = b + c;
            tmp[i * 4 + 2] = b - c;
            tmp[i * 4 + 3] = a - d;
        }
        for (int i = 0; i < 4; i++) {
            int dc = tmp[i] + 4;
            int a = dc + tmp[8 + i];
            int b = dc - tmp[8 + i];
            int c = multiply35468(tmp[4 + i]) - multiply20091(tmp[12 + i]);
            int d = multiply20091(tmp[4 + i]) + multiply35468(tmp[12 + i]);
            int p = offset + i * STRIDE;
            buffer[p] = clipByte((buffer[p] & 0xff) + ((a + d) >> 3));
            buffer[p + 1] = clipByte((buffer[p + 1] & 0xff) + ((b + c) >> 3));
            buffer[p + 2] = clipByte((buffer[p + 2] & 0xff) + ((b - c) >> 3));
            buffer[p + 3] = clipByte((buffer[p + 3] & 0xff) + ((a - d) >> 3));
        }
    }

    /**
     * (v & ~0xff) == 0 holds exactly for 0..255; other values saturate. Example: 300 gives 255, -5
     * gives 0.
     */
    private static byte clipByte(int v) {
        return (byte) ((v & ~0xff) == 0 ? v : (v < 0 ? 0 : 255));
    }

    private static int getPixel(byte[] buf, int idx) {
        return buf[idx] & 0xff;
    }

    /**
     * Sets a size x size block at offset to value, row by row with stride 32.
     */
    private static void fillBlock(byte[] buffer, int offset, int size, int value) {
        for (int y = 0; y < size; y++) {
            Arrays.fill(buffer, offset + y * STRIDE, offset + y * STRIDE + size, (byte) value);
        }
    }

    private static void putPixel(byte[] buffer, int offset, int dx, int dy, int value) {
        buffer[offset + dx + dy * STRIDE] = (byte) value;
    }

    /**
     * TrueMotion: each pixel is left + top - corner, clipped. Example: left 100, top 120 and
     * corner 110 give 110.
     */
    private static void predictTrueMotion(byte[] buffer, int offset, int size) {
        int p = getPixel(buffer, offset - STRIDE - 1);
        for (int y = 0; y < size; y++) {
            int left = getPixel(buffer, offset + y * STRIDE - 1);
            for (int x = 0; x < size; x++) {
                int top = getPixel(buffer, offset - STRIDE + x);
                buffer[offset + y * STRIDE + x] = clipByte(left + top - p);
            }
        }
    }

    private static void predictVertical(byte[] buffer, int offset, int size) {
        for (int y = 0; y < size; y++) {
            System.arraycopy(buffer, offset - STRIDE, buffer, offset + y * STRIDE, size);
        }
    }

    /**
     * Each row repeats its own left edge pixel.
     */
    private static void predictHorizontal(byte[] buffer, int offset, int size) {
        for (int y = 0; y < size; y++) {
            Arrays.fill(buffer, offset + y * STRIDE, offset + y * STRIDE + size,
                    buffer[offset + y * STRIDE - 1]);
        }
    }

    /**
     * Fills a 16x16 luma or 8x8 chroma block at offset with one of four predictions from the edges
     * initBorders placed around it. DC is the default case and, unlike the others, uses mx and my
     * to know which edges exist.
     */
    static void predictBlock(byte[] buffer, int offset, int size, int mode, int mx, int my) {
        switch (mode) {
            case I16_TM -> predictTrueMotion(buffer, offset, size);
            case I16_VE -> predictVertical(buffer, offset, size);
            case I16_HE -> predictHorizontal(buffer, offset, size);
            default -> {
                int shift = size == 16 ? 4 : 3;
                int dc = 0;
                // Example: size 16 with top and left pixels all 100 sums to 3200 and gives (3200 +
                // 16) >> 5 = 100; with only the top row, (1600 + 8) >> 4 = 100.
                if (mx > 0 && my > 0) {
                    for (int i = 0; i < size; i++) {
                        dc += getPixel(buffer, offset - STRIDE + i) + getPixel(buffer, offset + i * STRIDE - 1);
                    }
                    dc = (dc + size) >> (shift + 1);
                } else if (my > 0) {
                    for (int i = 0; i < size; i++) {
                        dc += getPixel(buffer, offset - STRIDE + i);
                    }
                    dc = (dc + (size >> 1)) >> shift;
                } else if (mx > 0) {
                    for (int i = 0; i < size; i++) {
                        dc += getPixel(buffer, offset + i * STRIDE - 1);
                    }
                    dc = (dc + (size >> 1)) >> shift;
                } else {
                    // With neither edge, the first macroblock is filled with 0x80.
                    dc = 0x80;
                }
                fillBlock(buffer, offset, size, dc);
            }
        }
    }

    /**
     * average3 weights the middle sample twice: for 10, 20, 30 it gives (10 + 40 + 30 + 2) >> 2 =
     * 20; average2 rounds halves up.
     */
    private static int average3(int a, int b, int c) {
        return (a + 2 * b + c + 2) >> 2;
    }

    private static int average2(int a, int b) {
        return (a + b + 1) >> 1;
    }

    /** 4x4 子块预测；模式 0 DC，1 TM，2 VE，3 HE，4 RD，5 VR，6 LD，7 VL，8 HD，其余 HU。 */
    static void predictSubblock(byte[] buffer, int offset, int mode) {
        // Reads the 13 neighbors of a 4x4 block: p the top-left corner, b..e the four pixels
        // above, f..i the four above-right, left0..left3 the column to the left. For the rightmost
        // subblocks in rows 1..3, f..i are the top-right copies initBorders placed.
        int a = offset - STRIDE;
        int p = getPixel(buffer, a - 1);
        int b = getPixel(buffer, a);
        int c = getPixel(buffer, a + 1);
        int d = getPixel(buffer, a + 2);
        int e = getPixel(buffer, a + 3);
        int f = getPixel(buffer, a + 4);
        int g = getPixel(buffer, a + 5);
        int h = getPixel(buffer, a + 6);
        int i = getPixel(buffer, a + 7);
        int left0 = getPixel(buffer, offset - 1);
        int left1 = getPixel(buffer, offset - 1 + STRIDE);
        int left2 = getPixel(buffer, offset - 1 + 2 * STRIDE);
        int left3 = getPixel(buffer, offset - 1 + 3 * STRIDE);
        int j = 0;
        switch (mode) {
            // DC: the four above and four left pixels plus 4, shifted by 3; unlike predictBlock it
            // always averages both edges, whose border values initBorders has filled.
            case 0 -> {
                j = 4;
                for (int k = 0; k < 4; k++) {
                    j += getPixel(buffer, a + k) + getPixel(buffer, offset - 1 + k * STRIDE);
                }
                fillBlock(buffer, offset, 4, j >> 3);
            }
            case 1 -> predictTrueMotion(buffer, offset, 4);
            // VE smooths the row above with average3 and repeats the result in every row.
            case 2 -> {
                int[] pix = new int[]{
                        average3(p, b, c), average3(b, c, d), average3(c, d, e), average3(d, e, f),
                };
                for (int y = 0; y < 4; y++) {
                    for (int x = 0; x < 4; x++) {
                        putPixel(buffer, offset, x, y, pix[x]);
                    }
                }
            }
            // HE smooths the left column and repeats each value across its row; the last value
            // repeats left3 in the average.
            case 3 -> {
                int[] pix = new int[]{
                        average3(p, left0, left1), average3(left0, left1, left2),
                        average3(left1, left2, left3), average3(left2, left3, left3),
                };
                for (int y = 0; y < 4; y++) {
                    for (int x = 0; x < 4; x++) {
                        putPixel(buffer, offset, x, y, pix[y]);
                    }
                }
            }
            // Down-right diagonal: every pixel on a diagonal with the same x - y shares one value
            // built from the left column, corner and top row.
            case 4 -> {
                putPixel(buffer, offset, 0, 3, average3(left1, left2, left3));
                j = average3(left0, left1, left2);
                putPixel(buffer, offset, 1, 3, j);
                putPixel(buffer, offset, 0, 2, j);
                j = average3(p, left0, left1);
                putPixel(buffer, offset, 2, 3, j);
                putPixel(buffer, offset, 1, 2, j);
                putPixel(buffer, offset, 0, 1, j);
                j = average3(b, p, left0);
                putPixel(buffer, offset, 3, 3, j);
                putPixel(buffer, offset, 2, 2, j);
                putPixel(buffer, offset, 1, 1, j);
                putPixel(buffer, offset, 0, 0, j);
                j = average3(c, b, p);
                putPixel(buffer, offset, 3, 2, j);
                putPixel(buffer, offset, 2, 1, j);
                putPixel(buffer, offset, 1, 0, j);
                j = average3(d, c, b);
                putPixel(buffer, offset, 3, 1, j);
                putPixel(buffer, offset, 2, 0, j);
                putPixel(buffer, offset, 3, 0, average3(e, d, c));
            }
            // The two-tap averages of the top edge fill row 0, three-tap averages fill row 1, and
            // rows 2 and 3 repeat them shifted one column right, with column 0 taken from the left
            // edge.
            case 5 -> {
                j = average2(p, b);
                putPixel(buffer, offset, 0, 0, j);
                putPixel(buffer, offset, 1, 2, j);
                j = average2(b, c);
                putPixel(buffer, offset, 1, 0, j);
                putPixel(buffer, offset, 2, 2, j);
                j = average2(c, d);
                putPixel(buffer, offset, 2, 0, j);
                putPixel(buffer, offset, 3, 2, j);
                putPixel(buffer, offset, 3, 0, average2(d, e));
                putPixel(buffer, offset, 0, 3, average3(left2, left1, left0));
                putPixel(buffer, offset, 0, 2, average3(left1, left0, p));
                j = average3(left0, p, b);
                putPixel(buffer, offset, 0, 1, j);
                putPixel(buffer, offset, 1, 3, j);
                j = average3(p, b, c);
                putPixel(buffer, offset, 1, 1, j);
                putPixel(buffer, offset, 2, 3, j);
                j = average3(b, c, d);
                putPixel(buffer, offset, 2, 1, j);
                putPixel(buffer, offset, 3, 3, j);
                putPixel(buffer, offset, 3, 1, average3(c, d, e));
            }
            // Down-left diagonal from the top and top-right pixels: every pixel with the same x +
            // y shares one value.
            case 6 -> {
                putPixel(buffer, offset, 0, 0, average3(b, c, d));
                j = average3(c, d, e);
                putPixel(buffer, offset, 1, 0, j);
                putPixel(buffer, offset, 0, 1, j);
                j = average3(d, e, f);
                putPixel(buffer, offset, 2, 0, j);
                putPixel(buffer, offset, 1, 1, j);
                putPixel(buffer, offset, 0, 2, j);
                j = average3(e, f, g);
                putPixel(buffer, offset, 3, 0, j);
                putPixel(buffer, offset, 2, 1, j);
                putPixel(buffer, offset, 1, 2, j);
                putPixel(buffer, offset, 0, 3, j);
                j = average3(f, g, h);
                putPixel(buffer, offset, 3, 1, j);
                putPixel(buffer, offset, 2, 2, j);
                putPixel(buffer, offset, 1, 3, j);
                j = average3(g, h, i);
                putPixel(buffer, offset, 3, 2, j);
                putPixel(buffer, offset, 2, 3, j);
                putPixel(buffer, offset, 3, 3, average3(h, i, i));
            }
            // Uses only the top and top-right pixels: two-tap averages on rows 0 and 2, three-tap
            // on rows 1 and 3, each lower row shifted one column left, with extra values in the
            // last column of rows 2 and 3.
            case 7 -> {
                putPixel(buffer, offset, 0, 0, average2(b, c));
                j = average2(c, d);
                putPixel(buffer, offset, 1, 0, j);
                putPixel(buffer, offset, 0, 2, j);
                j = average2(d, e);
                putPixel(buffer, offset, 2, 0, j);
                putPixel(buffer, offset, 1, 2, j);
                j = average2(e, f);
                putPixel(buffer, offset, 3, 0, j);
                putPixel(buffer, offset, 2, 2, j);
                putPixel(buffer, offset, 0, 1, average3(b, c, d));
                j = average3(c, d, e);
                putPixel(buffer, offset, 1, 1, j);
                putPixel(buffer, offset, 0, 3, j);
                j = average3(d, e, f);
                putPixel(buffer, offset, 2, 1, j);
                putPixel(buffer, offset, 1, 3, j);
                j = average3(e, f, g);
                putPixel(buffer, offset, 3, 1, j);
                putPixel(buffer, offset, 2, 3, j);
                putPixel(buffer, offset, 3, 2, average3(f, g, h));
                putPixel(buffer, offset, 3, 3, average3(g, h, i));
            }
            // Uses the left column, corner and first three top pixels; each value moves two
            // columns right as it moves one row down.
            case 8 -> {
                j = average2(left0, p);
                putPixel(buffer, offset, 0, 0, j);
                putPixel(buffer, offset, 2, 1, j);
                j = average2(left1, left0);
                putPixel(buffer, offset, 0, 1, j);
                putPixel(buffer, offset, 2, 2, j);
                j = average2(left2, left1);
                putPixel(buffer, offset, 0, 2, j);
                putPixel(buffer, offset, 2, 3, j);
                putPixel(buffer, offset, 0, 3, average2(left3, left2));
                putPixel(buffer, offset, 3, 0, average3(b, c, d));
                putPixel(buffer, offset, 2, 0, average3(p, b, c));
                j = average3(left0, p, b);
                putPixel(buffer, offset, 1, 0, j);
                putPixel(buffer, offset, 3, 1, j);
                j = average3(left1, left0, p);
                putPixel(buffer, offset, 1, 1, j);
                putPixel(buffer, offset, 3, 2, j);
                j = average3(left2, left1, left0);
                putPixel(buffer, offset, 1, 2, j);
                putPixel(buffer, offset, 3, 3, j);
                putPixel(buffer, offset, 1, 3, average3(left3, left2, left1));
            }
            // Every mode number above 8 lands here: only the left column is used, and the lower
            // right part repeats left3.
            default -> {
                putPixel(buffer, offset, 0, 0, average2(left0, left1));
                j = average2(left1, left2);
                putPixel(buffer, offset, 2, 0, j);
                putPixel(buffer, offset, 0, 1, j);
                j = average2(left2, left3);
                putPixel(buffer, offset, 2, 1, j);
                putPixel(buffer, offset, 0, 2, j);
                putPixel(buffer, offset, 1, 0, average3(left0, left1, left2));
                j = average3(left1, left2, left3);
                putPixel(buffer, offset, 3, 0, j);
                putPixel(buffer, offset, 1, 1, j);
                j = average3(left2, left3, left3);
                putPixel(buffer, offset, 3, 1, j);
                putPixel(buffer, offset, 1, 2, j);
                putPixel(buffer, offset, 3, 2, left3);
                putPixel(buffer, offset, 2, 2, left3);
                putPixel(buffer, offset, 0, 3, left3);
                putPixel(buffer, offset, 1, 3, left3);
                putPixel(buffer, offset, 2, 3, left3);
                putPixel(buffer, offset, 3, 3, left3);
            }
        }
    }

    /** 估算一个系数块按给定概率编码的开销（比特数 * 256）。 */
    static int residualCost(int[] levels, int first, int[][][] probs, int ctx) {
        // Estimates what encodeCoefficients spends on this block: tree bits, 256 per sign bit, and
        // the extra bits through levelCost. It starts with the probabilities for band first and
        // the given context, charges a more-levels bit before the first level and after each
        // nonzero one but not after a zero, then picks context 0, 1 or 2 from the magnitude just
        // coded and the band of the next position.
        int last = -1;
        for (int n = 15; n >= first; n--) {
            if (levels[n] != 0) {
                last = n;
                break;
            }
        }
        int n = first;
        int[] p = probs[n][ctx];
        // An all-zero block costs only its end-of-block bit.
        if (last < 0) {
            return COST_TABLE[p[0]][0];
        }
        int cost = COST_TABLE[p[0]][1];
        while (n < 16) {
            int v = Math.abs(levels[n++]);
            if (v == 0) {
                cost += COST_TABLE[p[1]][0];
                p = probs[Vp8Tables.BANDS[n]][0];
                continue;
            }
            int withNonzero = cost + COST_TABLE[p[1]][1];
            if (v == 1) {
                cost = withNonzero + COST_TABLE[p[2]][0];
                p = probs[Vp8Tables.BANDS[n]][1];
            } else {
                cost = withNonzero + (COST_TABLE[p[2]][1] + levelCost(v, p));
                p = probs[Vp8Tables.BANDS[n]][2];
            }
            // 符号位。
            cost += 256;
            // At position 16 the block ends without an end-of-block bit; past the last nonzero
            // level an end-of-block bit is charged instead.
            if (n == 16) {
                break;
            }
            if (n > last) {
                cost += COST_TABLE[p[0]][0];
                break;
            }
            cost += COST_TABLE[p[0]][1];
        }
        return cost;
    }

    /** 大于 1 的系数幅值在树节点与额外位上的开销。 */
    private static int levelCost(int level, int[] probs) {
        // Cost beyond node 2 for magnitudes of at least 2, on the same tree and extra-bit tables
        // as encodeCoefficients: 2..4 are direct tokens, 5..6 and 7..10 take one and two extra
        // bits at fixed probabilities, and larger values fall into four categories whose offsets
        // are coded bit by bit. Example: 8 lies in 7..10 and takes bits 0 (8 < 9) and 1 (8 is
        // even).
        if (level <= 4) {
            int cost = COST_TABLE[probs[3]][0] + COST_TABLE[probs[4]][level != 2 ? 1 : 0];
            if (level != 2) {
                cost += COST_TABLE[probs[5]][level == 4 ? 1 : 0];
            }
            return cost;
        }
        if (level <= 10) {
            int cost = COST_TABLE[probs[3]][1] + COST_TABLE[probs[6]][0];
            if (level <= 6) {
                return cost + COST_TABLE[probs[7]][0] + COST_TABLE[159][level == 6 ? 1 : 0];
            }
            return cost + COST_TABLE[probs[7]][1] + COST_TABLE[165][level >= 9 ? 1 : 0]
                    + COST_TABLE[145][(level & 1) == 0 ? 1 : 0];
        }
        int base = COST_TABLE[probs[3]][1] + COST_TABLE[probs[6]][1];
        int cost;
        int mask;
        int[] table;
        // Category bases are 11, 19, 35 and 67, and the mask sets the extra-bit count to 3, 4, 5
        // and 11. Example: 40 lies in 35..66 with offset 5, coded as 00101 against CAT5_PROBS.
        if (level < 19) {
            cost = base + (COST_TABLE[probs[8]][0] + COST_TABLE[probs[9]][0]);
            level -= 11;
            mask = 4;
            table = Vp8Tables.CAT3_PROBS;
        } else if (level < 35) {
            cost = base + (COST_TABLE[probs[8]][0] + COST_TABLE[probs[9]][1]);
            level -= 19;
            mask = 8;
            table = Vp8Tables.CAT4_PROBS;
        } else if (level < 67) {
            cost = base + (COST_TABLE[probs[8]][1] + COST_TABLE[probs[10]][0]);
            level -= 35;
            mask = 16;
            table = Vp8Tables.CAT5_PROBS;
        } else {
            cost = base + (COST_TABLE[probs[8]][1] + COST_TABLE[probs[10]][1]);
            level -= 67;
            mask = 1024;
            table = Vp8Tables.CAT6_PROBS;
        }
        int k = 0;
        for (; mask != 0; mask >>= 1) {
            cost += COST_TABLE[table[k]][(level & mask) != 0 ? 1 : 0];
            k++;
        }
        return cost;
    }

    /**
     * 按 VP8 token 树编码（或统计）一个系数块。
     *
     * <p>树节点比特交给 sink；额外位与符号位在 tokens 不为空时直接写入 tokens。
     *
     * @param coeffs  按 zigzag 顺序的 16 个量化系数
     * @param first   首系数位置（0 或 1）
     * @param context 初始上下文 0-2
     * @param sink    接收树节点比特
     * @param tokens  写入额外位与符号位的编码器，可为 null
     * @return 从 first 起有非零系数时 true
     */
    static boolean encodeCoefficients(int[] coeffs, int first, int context,
                                      BitSink sink, BoolEncoder tokens) {
        // Walks one block's zigzag levels from first and reports each tree bit to sink: node 0
        // says whether any level remains, node 1 whether the current one is nonzero, node 2
        // whether it exceeds 1, and higher nodes pick its size class. Category extra bits and
        // signs go only to tokens. The next band comes from the next position, the next context
        // from this level: 0 for zero, 1 for one, 2 for more.
        int lastNonzero = -1;
        for (int i = 15; i >= first; i--) {
            if (coeffs[i] != 0) {
                lastNonzero = i;
                break;
            }
        }
        int pos = first;
        int band = pos;
        int context0 = context;
        // The first bit, with band equal to first, is 0 for an empty block, which then ends.
        sink.bit(band, context0, 0, lastNonzero >= 0 ? 1 : 0);
        if (lastNonzero < 0) {
            return false;
        }
        while (pos < 16) {
            int coeff = coeffs[pos++];
            boolean neg = coeff < 0;
            if (neg) {
                coeff = -coeff;
            }
            // A zero level is not followed by an end-of-block check, so the loop goes straight to
            // the next position.
            sink.bit(band, context0, 1, coeff != 0 ? 1 : 0);
            if (coeff == 0) {
                band = Vp8Tables.BANDS[pos];
                context0 = 0;
                continue;
            }
            if (coeff == 1) {
                sink.bit(band, context0, 2, 0);
                band = Vp8Tables.BANDS[pos];
                context0 = 1;
            } else {
                sink.bit(band, context0, 2, 1);
                if (coeff <= 4) {
                    sink.bit(band, context0, 3, 0);
                    sink.bit(band, context0, 4, coeff != 2 ? 1 : 0);
                    if (coeff != 2) {
                        sink.bit(band, context0, 5, coeff == 4 ? 1 : 0);
                    }
                } else if (coeff <= 10) {
                    sink.bit(band, context0, 3, 1);
                    sink.bit(band, context0, 6, 0);
                    if (coeff <= 6) {
                        sink.bit(band, context0, 7, 0);
                        // cat1/cat2 的额外位使用固定概率。
                        writeBit(tokens, coeff == 6 ? 1 : 0, 159);
                    } else {
                        sink.bit(band, context0, 7, 1);
                        writeBit(tokens, coeff >= 9 ? 1 : 0, 165);
                        writeBit(tokens, (coeff & 1) == 0 ? 1 : 0, 145);
                    }
                } else {
                    sink.bit(band, context0, 3, 1);
                    sink.bit(band, context0, 6, 1);
                    // cat3..cat6：类别内偏移按各自的概率表逐位写出，高位优先。
                    int[] table;
                    int mask;
                    // The limits 3 + (8 << k) are 19, 35 and 67; subtracting 11, 19, 35 or 67
                    // leaves the offset inside the category.
                    if (coeff < 3 + (8 << 1)) {
                        sink.bit(band, context0, 8, 0);
                        sink.bit(band, context0, 9, 0);
                        coeff -= 3 + (8 << 0);
                        table = Vp8Tables.CAT3_PROBS;
                        mask = 4;
                    } else if (coeff < 3 + (8 << 2)) {
                        sink.bit(band, context0, 8, 0);
                        sink.bit(band, context0, 9, 1);
                        coeff -= 3 + (8 << 1);
                        table = Vp8Tables.CAT4_PROBS;
                        mask = 8;
                    } else if (coeff < 3 + (8 << 3)) {
                        sink.bit(band, context0, 8, 1);
                        sink.bit(band, context0, 10, 0);
                        coeff -= 3 + (8 << 2);
                        table = Vp8Tables.CAT5_PROBS;
                        mask = 16;
                    } else {
                        sink.bit(band, context0, 8, 1);
                        sink.bit(band, context0, 10, 1);
                        coeff -= 3 + (8 << 3);
                        table = Vp8Tables.CAT6_PROBS;
                        mask = 1024;
                    }
                    int k = 0;
                    for (; mask != 0; mask >>= 1) {
                        writeBit(tokens, (coeff & mask) != 0 ? 1 : 0, table[k]);
                        k++;
                    }
                }
                band = Vp8Tables.BANDS[pos];
                context0 = 2;
            }
            // Sign bit at even odds, left out in the statistics pass.
            if (tokens != null) {
                tokens.putBit(neg ? 1 : 0);
            }
            if (pos == 16) {
                return true;
            }
            // After a nonzero level, node 0 says whether more levels follow; a block whose last
            // level sits at position 15 ends without this bit.
            sink.bit(band, context0, 0, pos <= lastNonzero ? 1 : 0);
            if (pos > lastNonzero) {
                return true;
            }
        }
        return true;
    }

    /**
     * Does nothing in the statistics pass, where tokens is null.
     */
    private static void writeBit(BoolEncoder tokens, int bit, int prob) {
        if (tokens != null) {
            tokens.putBitProb(bit, prob);
        }
    }

    /**
     * VP8 布尔算术编码器。
     *
     * <p>连续的 0xff 字节先只计数，待进位确定后再写出。
     */
    static final class BoolEncoder {
        /**
         * range is kept one below the interval size and starts at 254; value holds the interval's
         * low end with bits not yet emitted, bitCount turns positive once a full byte sits above
         * them, and pendingFF counts deferred 0xff bytes.
         */
        private int range = 254;
        private int value;
        private int pendingFF;
        private int bitCount = -8;
        private byte[] buffer = new byte[1024];
        private int size;

        /** 以给定概率写入一比特。 */
        void putBitProb(int bit, int prob) {
            // Bit 0 keeps the lower split of the interval, so prob / 256 is the probability of 0;
            // bit 1 moves value past the split and keeps the rest.
            int split = (range * prob) >> 8;
            if (bit != 0) {
                value += split + 1;
                range -= split + 1;
            } else {
                range = split;
            }
            // Once the interval is too small it is renormalized by table lookups; value shifts
            // left by the same amount and bitCount counts the new bits.
            if (range < 0x7f) {
                int shift = Vp8Tables.NORM_SHIFT[range];
                range = Vp8Tables.NEW_RANGE[range];
                value <<= shift;
                bitCount += shift;
                if (bitCount > 0) {
                    shiftOutByte();
                }
            }
        }

        /** 以 0.5 概率写入一比特。 */
        void putBit(int bit) {
            // Same as putBitProb with probability 128; halving a range of at least 127 leaves at
            // least 63, so a single shift renormalizes it.
            int split = range >> 1;
            if (bit != 0) {
                value += split + 1;
                range -= split + 1;
            } else {
                range = split;
            }
            if (range < 0x7f) {
                range = Vp8Tables.NEW_RANGE[range];
                value <<= 1;
                bitCount++;
                if (bitCount > 0) {
                    shiftOutByte();
                }
            }
        }

        /** 以 0.5 概率写入低 len 位比特字段（高位优先）。 */
        void putBits(int data, int len) {
            // Writes the low len bits of data, most significant first. Example: data 5 with len 4
            // writes 0, 1, 0, 1.
            int mask = 1 << (len - 1);
            while (mask != 0) {
                putBit((data & mask) != 0 ? 1 : 0);
                mask >>>= 1;
            }
        }

        /** 以 0.5 概率写入有符号数：非零标志，再写 len 位大小加 1 位符号。 */
        void putSigned(int data, int len) {
            // The magnitude is shifted left with the sign in the lowest bit, so the len + 1 bits
            // carry magnitude then sign.
            if (data == 0) {
                putBit(0);
                return;
            }
            putBit(1);
            putBits(data < 0 ? (-data << 1) | 1 : data << 1, len + 1);
        }

        /** 写出一个字节并处理进位。 */
        private void shiftOutByte() {
            // Takes the bits above the pending ones as outByte; bit 8 of outByte is a carry into
            // bytes already written.
            int shift = 8 + bitCount;
            int outByte = value >> shift;
            value -= outByte << shift;
            bitCount -= 8;
            // A 0xff byte could still change under a later carry, so it is only counted; when
            // another byte arrives, its carry is added to the last written byte and the deferred
            // bytes come out as 0x00 with a carry or 0xff without.
            if ((outByte & 0xff) != 0xff) {
                ensureCapacity(pendingFF + 1);
                if ((outByte & 0x0100) != 0 && size > 0) {
                    buffer[size - 1]++;
                }
                if (pendingFF > 0) {
                    int carry = (outByte & 0x0100) != 0 ? 0 : -1;
                    while (pendingFF > 0) {
                        buffer[size++] = (byte) carry;
                        pendingFF--;
                    }
                }
                buffer[size++] = (byte) outByte;
            } else {
                pendingFF++;
            }
        }

        private void ensureCapacity(int add) {
            if (size + add > buffer.length) {
                // Grows by doubling, or by more when the request is larger.
                buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + add + 1024));
            }
        }

        /** 终止编码流，返回完整分区数据。 */
        byte[] finish() {
            // Pads with zero bits so the remaining value bits move up, then forces out one last
            // byte and returns exactly size bytes.
            putBits(0, 9 - bitCount);
            bitCount = 0;
            shiftOutByte();
            return Arrays.copyOf(buffer, size);
        }
    }

    /**
     * True if any level from position first to 15 is nonzero; it supplies the context flags and
     * the skip test.
     */
    static boolean hasNonzeroFrom(int[] levels, int first) {
        for (int i = first; i < 16; i++) {
            if (levels[i] != 0) {
                return true;
            }
        }
        return false;
    }
}
