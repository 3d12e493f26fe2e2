package com.daldevo.it.codec;

/**
 * The forward transform of the AV1 encoder ({@link Av1Encoder}): a residual block to transform
 * coefficients in the order dav1d reads them (column by column, at most 32x32 kept). The
 * two-dimensional transforms run through {@link Transform2D}; lossless blocks take the 4x4
 * Walsh-Hadamard transform. After libaom 3.6.0's hybrid_fwd_txfm.c (Copyright (c) 2016, Alliance
 * for Open Media, BSD 2 Clause License and Alliance for Open Media Patent License 1.0).
 */
final class ForwardTransform {

    private ForwardTransform() {
    }

    /** Transforms the residual at {@code residual[off]} into {@code coefs[coefOff]}. */
    static void transform(short[] residual, int off, int stride, int[] coefs, int coefOff, int txSize,
            int txType, boolean lossless, int bitDepth) {
        if (lossless) {
            walshHadamard4x4(residual, off, stride, coefs, coefOff);
            return;
        }
        switch (txSize) {
            case 0 -> Transform2D.forwardTxfmKind0(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 1 -> Transform2D.forwardTxfmKind1(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 2 -> Transform2D.forwardTxfmKind2(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 3 -> Transform2D.forwardTxfmKind3(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 4 -> Transform2D.forwardTxfmKind4Cropped(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 5 -> Transform2D.forwardTxfmKind5(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 6 -> Transform2D.forwardTxfmKind6(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 7 -> Transform2D.forwardTxfmKind7(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 8 -> Transform2D.forwardTxfmKind8(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 9 -> Transform2D.forwardTxfmKind9(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 10 -> Transform2D.forwardTxfmKind10(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 11 -> Transform2D.forwardTxfmKind11Cropped(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 12 -> Transform2D.forwardTxfmKind12Cropped(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 13 -> Transform2D.forwardTxfmKind13(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 14 -> Transform2D.forwardTxfmKind14(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 15 -> Transform2D.forwardTxfmKind15(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 16 -> Transform2D.forwardTxfmKind16(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 17 -> Transform2D.forwardTxfmKind17Cropped(residual, off, coefs, coefOff, stride, txType, bitDepth);
            case 18 -> Transform2D.forwardTxfmKind18Cropped(residual, off, coefs, coefOff, stride, txType, bitDepth);
            default -> throw new IllegalArgumentException("transform size " + txSize);
        }
    }

    /**
     * The lossless 4x4 Walsh-Hadamard transform, scaled by 4 as the decoder expects: columns
     * first, then rows, the coefficients stored column by column.
     */
    private static void walshHadamard4x4(short[] in, int off, int stride, int[] out, int outOff) {
        int[] tmp = new int[16];
        for (int i = 0; i < 4; i++) {
            int a1 = in[off + i];
            int b1 = in[off + stride + i];
            int c1 = in[off + 2 * stride + i];
            int d1 = in[off + 3 * stride + i];
            a1 += b1;
            d1 = d1 - c1;
            int e1 = (a1 - d1) >> 1;
            b1 = e1 - b1;
            c1 = e1 - c1;
            a1 -= c1;
            d1 += b1;
            tmp[i] = a1;
            tmp[4 + i] = c1;
            tmp[8 + i] = d1;
            tmp[12 + i] = b1;
        }
        for (int k = 0; k < 4; k++) {
            int a1 = tmp[4 * k];
            int b1 = tmp[4 * k + 1];
            int c1 = tmp[4 * k + 2];
            int d1 = tmp[4 * k + 3];
            a1 += b1;
            d1 -= c1;
            int e1 = (a1 - d1) >> 1;
            b1 = e1 - b1;
            c1 = e1 - c1;
            a1 -= c1;
            d1 += b1;
            out[outOff + k] = a1 * 4;
            out[outOff + 4 + k] = c1 * 4;
            out[outOff + 8 + k] = d1 * 4;
            out[outOff + 12 + k] = b1 * 4;
        }
    }
}
