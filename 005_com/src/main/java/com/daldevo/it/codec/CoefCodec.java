package com.daldevo.it.codec;

/**
 * Quantization for the AV1 encoder ({@link Av1Encoder}): the quantizer tables of every
 * quantizer index and the kernels of {@link Quantizer} chosen by bit depth and block size.
 * After libaom 3.6.0's av1_quantize.c (Copyright (c) 2016, Alliance for Open Media, BSD 2
 * Clause License and Alliance for Open Media Patent License 1.0).
 */
final class CoefCodec {

    /** Quantizer index of each quantizer 0..63. */
    private static final int[] QUANTIZER_TO_QINDEX = {
            0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64, 68, 72, 76, 80, 84, 88, 92, 96,
            100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140, 144, 148, 152, 156, 160, 164, 168, 172,
            176, 180, 184, 188, 192, 196, 200, 204, 208, 212, 216, 220, 224, 228, 232, 236, 240, 244, 249, 255,
    };

    private CoefCodec() {
    }

    /** The quantizer index (0..255) of quantizer {@code q} (0..63). */
    static int toQIndex(int q) {
        return QUANTIZER_TO_QINDEX[q];
    }

    /**
     * Fills the quantizer tables of every quantizer index for the given DC and AC deltas: in
     * {@code quant}, per plane, the reciprocal, its shift, the dead zone and the rounding for the
     * kernels, with the fast-path reciprocal and rounding; in {@code dequant} the step sizes.
     */
    static void initContext(int bitDepth, int yDcDelta, int uDcDelta, int uAcDelta, int vDcDelta,
            int vAcDelta, QuantizerTables quant, DequantTables dequant) {
        for (int q = 0; q < 256; q++) {
            int step = Quantizer.lookupDc(q, 0, bitDepth);
            int zbinFactor = q == 0 ? 64 : step < (148 << (bitDepth - 8)) ? 84 : 80;
            int roundingFactor = q == 0 ? 64 : 48;
            for (int i = 0; i < 2; i++) {
                fill(i == 0 ? Quantizer.lookupDc(q, yDcDelta, bitDepth)
                                : Quantizer.lookupAc(q, 0, bitDepth),
                        zbinFactor, roundingFactor, q, i, quant.yQuant, quant.yQuantShift, quant.yZbin,
                        quant.yRound, quant.yQuantFp, quant.yRoundFp, dequant.yDequant);
                fill(i == 0 ? Quantizer.lookupDc(q, uDcDelta, bitDepth)
                                : Quantizer.lookupAc(q, uAcDelta, bitDepth),
                        zbinFactor, roundingFactor, q, i, quant.uQuant, quant.uQuantShift, quant.uZbin,
                        quant.uRound, quant.uQuantFp, quant.uRoundFp, dequant.uDequant);
                fill(i == 0 ? Quantizer.lookupDc(q, vDcDelta, bitDepth)
                                : Quantizer.lookupAc(q, vAcDelta, bitDepth),
                        zbinFactor, roundingFactor, q, i, quant.vQuant, quant.vQuantShift, quant.vZbin,
                        quant.vRound, quant.vQuantFp, quant.vRoundFp, dequant.vDequant);
            }
            for (short[][] table : new short[][][] {quant.yQuant, quant.yQuantShift, quant.yZbin,
                    quant.yRound, quant.yQuantFp, quant.uQuantFp, quant.vQuantFp, quant.yRoundFp,
                    quant.uRoundFp, quant.vRoundFp, quant.uQuant, quant.vQuant, quant.uQuantShift,
                    quant.vQuantShift, quant.uZbin, quant.vZbin, quant.uRound, quant.vRound,
                    dequant.yDequant, dequant.uDequant, dequant.vDequant}) {
                java.util.Arrays.fill(table[q], 2, 8, table[q][1]);
            }
        }
    }

    private static void fill(int step, int zbinFactor, int roundingFactor, int q, int i, short[][] quant,
            short[][] shift, short[][] zbin, short[][] round, short[][] quantFp, short[][] roundFp,
            short[][] dequant) {
        int l = 31 - Integer.numberOfLeadingZeros(step);
        int m = 1 + (1 << (16 + l)) / step;
        quant[q][i] = (short) (m - (1 << 16));
        shift[q][i] = (short) (1 << (16 - l));
        quantFp[q][i] = (short) ((1 << 16) / step);
        roundFp[q][i] = (short) ((64 * step) >> 7);
        zbin[q][i] = (short) MathUtil.roundShift(zbinFactor * step, 7);
        round[q][i] = (short) ((roundingFactor * step) >> 7);
        dequant[q][i] = (short) step;
    }

    /** Points each plane's {@link CoefBuffers} at the tables of quantizer index {@code qIndex}. */
    static void initBuffers(EntropyContext ctx, int qIndex, CoefBuffers[] buffers) {
        QuantizerTables q = ctx.quant;
        DequantTables dq = ctx.dequant;
        short[][][][] planes = {
                {q.yZbin, q.yRound, q.yQuant, q.yQuantShift, dq.yDequant},
                {q.uZbin, q.uRound, q.uQuant, q.uQuantShift, dq.uDequant},
                {q.vZbin, q.vRound, q.vQuant, q.vQuantShift, dq.vDequant},
        };
        for (int p = 0; p < buffers.length; p++) {
            CoefBuffers b = new CoefBuffers();
            b.zbin = planes[p][0][qIndex];
            b.round = planes[p][1][qIndex];
            b.quant = planes[p][2][qIndex];
            b.shift = planes[p][3][qIndex];
            b.dequant = planes[p][4][qIndex];
            buffers[p] = b;
        }
    }

    /**
     * Quantizes {@code count} coefficients of an 8-bit block in scan order into
     * {@code qcoeff} and their reconstruction into {@code dqcoeff}; returns the end of block.
     */
    static int quantize8(int[] coefs, int off, int count, CoefBuffers b, int[] qcoeff, int qOff,
            int[] dqcoeff, int dqOff, ScanTables.TablePair scan, QuantBlock info) {
        return Quantizer.quantizeGreedy(coefs, off, count, b.zbin, b.round, b.quant, b.shift,
                qcoeff, qOff, dqcoeff, dqOff, b.dequant, scan.primary, scan.secondary, null, null,
                info.logScale());
    }

    /** {@link #quantize8} for 10 and 12 bits. */
    static int quantizeHbd(int[] coefs, int off, int count, CoefBuffers b, int[] qcoeff, int qOff,
            int[] dqcoeff, int dqOff, ScanTables.TablePair scan, QuantBlock info) {
        return Quantizer.quantizeOrdered(coefs, off, count, b.zbin, b.round, b.quant, b.shift,
                qcoeff, qOff, dqcoeff, dqOff, b.dequant, scan.primary, scan.secondary, null, null,
                info.logScale());
    }

    /**
     * {@link #quantize8} with the adaptive dead zone: trailing coefficients just above it are
     * dropped, and so is a lone coefficient of 1, ahead of the rate-distortion pass.
     */
    static int quantizeRdo8(int[] coefs, int off, int count, CoefBuffers b, int[] qcoeff, int qOff,
            int[] dqcoeff, int dqOff, ScanTables.TablePair scan, QuantBlock info) {
        return Quantizer.quantizeTrellis(coefs, off, count, b.zbin, b.round, b.quant, b.shift,
                qcoeff, qOff, dqcoeff, dqOff, b.dequant, scan.primary, scan.secondary, null, null,
                info.logScale());
    }

    /** {@link #quantizeRdo8} for 10 and 12 bits. */
    static int quantizeRdoHbd(int[] coefs, int off, int count, CoefBuffers b, int[] qcoeff, int qOff,
            int[] dqcoeff, int dqOff, ScanTables.TablePair scan, QuantBlock info) {
        return Quantizer.quantizeBounded(coefs, off, count, b.zbin, b.round, b.quant, b.shift,
                qcoeff, qOff, dqcoeff, dqOff, b.dequant, scan.primary, scan.secondary, null, null,
                info.logScale());
    }
}
