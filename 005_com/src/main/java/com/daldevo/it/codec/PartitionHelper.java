package com.daldevo.it.codec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * Partition-tree state of the AV1 encoder ({@link Av1Encoder}): the intra edge tree that gives each
 * block's neighbour availability, and the default CDF table of each coefficient quantizer
 * category, loaded from {@code av1_cdfs.bin}.
 *
 * <p>A table holds every CDF an intra frame codes, one entry per value, in the order of dav1d's
 * {@code CdfContext} less the fields that only inter frames use: the coefficient CDFs at 0, the
 * mode CDFs from 3138 (chroma mode, partition, CfL alpha, intra transform types, CfL sign 4490,
 * angle delta, filter intra mode 4562, segment id, palette size and colours, transform size,
 * delta q and lf, restoration, inter set 3 transform type 5346, filter intra flag 5354, transform
 * split, skip 5440, palette flags, intra block copy 5492), the key-frame luma mode at 5494 and the
 * intra block copy vector CDFs at 6190 (joint at 6318). Each CDF stores 32768 minus its
 * cumulative probabilities, then an adaptation counter.
 */
final class PartitionHelper {

    /** Entries of one table. */
    static final int TABLE_SIZE = 6322;

    private static final int[][] DEFAULTS = load();

    private PartitionHelper() {
    }

    /** A fresh copy of the default CDFs for quantizer index {@code qp}. */
    static int[] cdfs(int qp) {
        // The categories end at 20, 60 and 120.
        int category = (qp > 20 ? 1 : 0) + (qp > 60 ? 1 : 0) + (qp > 120 ? 1 : 0);
        return DEFAULTS[category].clone();
    }

    /** The intra edge tree node of a 64x64 superblock ({@link NodeTables}). */
    static Object newRoot() {
        return NodeTables.roots[1];
    }

    /** Quadrant {@code index} of a split node. */
    static Object childNode(Object node, int index) {
        return ((NodeTables.Branch) node).children[index];
    }

    /** The edge flags of the node's unsplit block. */
    static int edgeFlags(Object node) {
        return ((NodeTables.Node) node).edgeFlags;
    }

    /** The edge flags of block {@code index} of a horizontal split. */
    static int horizontalEdgeFlags(Object node, int index) {
        return ((NodeTables.Node) node).horizontalEdgeFlags[index];
    }

    /** The edge flags of block {@code index} of a vertical split. */
    static int verticalEdgeFlags(Object node, int index) {
        return ((NodeTables.Node) node).verticalEdgeFlags[index];
    }

    /**
     * Packs a palette colour index map two indices to a byte (the left one in the low nibble) for
     * {@link DspOps#residualOp}, repeating the last visible column and row over the {@code bw} x
     * {@code bh} block outside the visible {@code w} x {@code h} part, as the decoder does.
     */
    static void packIndexMap(byte[] dst, int dstOff, byte[] src, int srcOff, int bw, int bh, int w, int h) {
        int dstW = w / 2;
        int dstBw = bw / 2;
        for (int y = 0; y < h; y++, srcOff += bw, dstOff += dstBw) {
            for (int x = 0; x < dstW; x++) {
                dst[dstOff + x] = (byte) (src[srcOff + 2 * x] | src[srcOff + 2 * x + 1] << 4);
            }
            if (dstW < dstBw) {
                Arrays.fill(dst, dstOff + dstW, dstOff + dstBw, (byte) (src[srcOff + w - 1] * 0x11));
            }
        }
        for (int y = h; y < bh; y++, dstOff += dstBw) {
            System.arraycopy(dst, dstOff - dstBw, dst, dstOff, dstBw);
        }
    }

    /**
     * The motion vectors of the blocks coded so far, for the prediction of intra block copy
     * vectors: a Java port of dav1d 1.0.0's dav1d_refmvs_find (refmvs.c) for the one reference an
     * intra frame has, with the choice among its candidates that dav1d's decode.c makes. Vectors
     * are in 1/8 sample, the row component first.
     *
     * <p>Copyright (c) 2020, VideoLAN and dav1d authors; Copyright (c) 2020, Two Orioles, LLC.
     * All rights reserved. Redistribution and use in source and binary forms, with or without
     * modification, are permitted under the BSD 2-Clause License: redistributions of source code
     * must retain this copyright notice, this list of conditions and the disclaimer; THIS
     * SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS "AS IS" AND ANY EXPRESS OR
     * IMPLIED WARRANTIES ARE DISCLAIMED.
     */
    static final class MotionTracker {
        /** Marks an intra block, which has no vector. */
        private static final int INVALID = Integer.MIN_VALUE;

        private final int width4;
        private final int height4;
        private final int stride;
        /** Per 4x4 unit: vector row and column components, block size. */
        private final int[] mvRow;
        private final int[] mvCol;
        private final byte[] blockSize;
        private int tileColStart;
        private int tileColEnd;
        private int tileRowStart;
        private int tileRowEnd;

        private final int[] stackRow = new int[8];
        private final int[] stackCol = new int[8];
        private final int[] stackWeight = new int[8];
        private int count;

        /** A tracker for a picture of {@code width} x {@code height} samples. */
        MotionTracker(int width, int height) {
            width4 = ((width + 7) >> 3) << 1;
            height4 = ((height + 7) >> 3) << 1;
            stride = width4 + 32;
            int rows = ((height4 + 15) & ~15) + 16;
            mvRow = new int[stride * rows];
            mvCol = new int[stride * rows];
            blockSize = new byte[stride * rows];
        }

        /** Starts superblock row {@code sbRow} of the tile with the given bounds, in 4x4 units. */
        void beginRow(int colStart, int colEnd, int rowStart, int rowEnd, int sbRow) {
            tileColStart = colStart;
            tileColEnd = Math.min(colEnd, width4);
            tileRowStart = rowStart;
            tileRowEnd = Math.min(rowEnd, height4);
        }

        /** Records an intra block of size {@code bs}. */
        void mark(int bs, int row, int col, int w4, int h4) {
            fill(INVALID, 0, bs, row, col, w4, h4);
        }

        /** Records an intra block copy block with vector ({@code mvY}, {@code mvX}). */
        void record(int mvY, int mvX, int bs, int row, int col, int w4, int h4) {
            fill(mvY, mvX, bs, row, col, w4, h4);
        }

        private void fill(int y, int x, int bs, int row, int col, int w4, int h4) {
            for (int r = 0; r < h4; r++) {
                int at = (row + r) * stride + col;
                Arrays.fill(mvRow, at, at + w4, y);
                Arrays.fill(mvCol, at, at + w4, x);
                Arrays.fill(blockSize, at, at + w4, (byte) bs);
            }
        }

        /**
         * The predicted vector {row, column} of an intra block copy block of size {@code bs} at
         * ({@code row}, {@code col}) with intra edge flags {@code edges}.
         */
        int[] predict(int bs, int edges, int row, int col, int tileY0) {
            int bw4 = Tables.blockDims[bs][0], bh4 = Tables.blockDims[bs][1];
            int w4 = Math.min(Math.min(bw4, 16), tileColEnd - col);
            int h4 = Math.min(Math.min(bh4, 16), tileRowEnd - row);
            count = 0;
            // -1: that edge lies outside the tile and was not scanned.
            int maxRows = 0, nRows = -1;
            int top = (row - 1) * stride + col;
            if (row > tileRowStart) {
                maxRows = Math.min((row - tileRowStart + 1) >> 1, 2 + (bh4 > 1 ? 1 : 0));
                nRows = scanRow(top, bw4, w4, maxRows, bw4 >= 16 ? 4 : 1);
            }
            int maxCols = 0, nCols = -1;
            if (col > tileColStart) {
                maxCols = Math.min((col - tileColStart + 1) >> 1, 2 + (bw4 > 1 ? 1 : 0));
                nCols = scanCol(row * stride + col - 1, bh4, h4, maxCols, bh4 >= 16 ? 4 : 1);
            }
            if (nRows != -1 && (edges & 1) != 0 && Math.max(bw4, bh4) <= 16 && bw4 + col < tileColEnd) {
                addCandidate(4, top + bw4);
            }
            int nearestCount = count;
            for (int n = 0; n < nearestCount; n++) {
                stackWeight[n] += 640;
            }
            // The top-left neighbour counts only when both edges were scanned.
            if ((nRows | nCols) != -1) {
                addCandidate(4, top - 1);
            }
            int sbTop = row & ~31;
            for (int n = 2; n <= 3; n++) {
                if (n > nRows && n <= maxRows) {
                    int r = sbTop + (((row & 31) - 2 * n + 1) | 1);
                    nRows += scanRow(r * stride + (col | 1), bw4, w4, 1 + maxRows - n, bw4 >= 16 ? 4 : 2);
                }
                if (n > nCols && n <= maxCols) {
                    int r = sbTop + ((row & 31) | 1);
                    nCols += scanCol(r * stride + ((col - n * 2 + 1) | 1), bh4, h4, 1 + maxCols - n,
                            bh4 >= 16 ? 4 : 2);
                }
            }
            sort(0, nearestCount);
            sort(nearestCount, count);
            int left = -(col + bw4 + 4) * 4 * 8;
            int right = (width4 - col + 4) * 4 * 8;
            int upper = -(row + bh4 + 4) * 4 * 8;
            int lower = (height4 - row + 4) * 4 * 8;
            for (int n = 0; n < count; n++) {
                stackCol[n] = MathUtil.clamp(stackCol[n], left, right);
                stackRow[n] = MathUtil.clamp(stackRow[n], upper, lower);
            }
            for (int n = count; n < 2; n++) {
                stackRow[n] = 0;
                stackCol[n] = 0;
            }
            if (stackRow[0] != 0 || stackCol[0] != 0) {
                return new int[] {stackRow[0], stackCol[0]};
            }
            if (stackRow[1] != 0 || stackCol[1] != 0) {
                return new int[] {stackRow[1], stackCol[1]};
            }
            // No neighbour vector: one superblock up, or left when the row above is another tile.
            return row - 16 < tileY0 ? new int[] {0, -512 - 2048} : new int[] {-512, 0};
        }

        /** Bubble sort by falling weight, as dav1d's. */
        private void sort(int from, int to) {
            int len = to;
            while (len > from) {
                int last = from;
                for (int n = from + 1; n < len; n++) {
                    if (stackWeight[n - 1] < stackWeight[n]) {
                        swap(n - 1, n);
                        last = n;
                    }
                }
                len = last;
            }
        }

        private void swap(int a, int b) {
            int t = stackRow[a];
            stackRow[a] = stackRow[b];
            stackRow[b] = t;
            t = stackCol[a];
            stackCol[a] = stackCol[b];
            stackCol[b] = t;
            t = stackWeight[a];
            stackWeight[a] = stackWeight[b];
            stackWeight[b] = t;
        }

        private void addCandidate(int weight, int at) {
            if (mvRow[at] == INVALID) {
                return;
            }
            for (int m = 0; m < count; m++) {
                if (stackRow[m] == mvRow[at] && stackCol[m] == mvCol[at]) {
                    stackWeight[m] += weight;
                    return;
                }
            }
            if (count < 8) {
                stackRow[count] = mvRow[at];
                stackCol[count] = mvCol[at];
                stackWeight[count] = weight;
                count++;
            }
        }

        private int scanRow(int at, int bw4, int w4, int maxRows, int step) {
            int[] firstDim = Tables.blockDims[blockSize[at]];
            int len = Math.max(step, Math.min(bw4, firstDim[0]));
            if (bw4 <= firstDim[0]) {
                int weight = bw4 == 1 ? 2 : Math.max(2, Math.min(2 * maxRows, firstDim[1]));
                addCandidate(len * weight, at);
                return weight >> 1;
            }
            for (int x = 0;;) {
                addCandidate(len * 2, at + x);
                x += len;
                if (x >= w4) {
                    return 1;
                }
                len = Math.max(step, Tables.blockDims[blockSize[at + x]][0]);
            }
        }

        private int scanCol(int at, int bh4, int h4, int maxCols, int step) {
            int[] firstDim = Tables.blockDims[blockSize[at]];
            int len = Math.max(step, Math.min(bh4, firstDim[1]));
            if (bh4 <= firstDim[1]) {
                int weight = bh4 == 1 ? 2 : Math.max(2, Math.min(2 * maxCols, firstDim[0]));
                addCandidate(len * weight, at);
                return weight >> 1;
            }
            for (int y = 0;;) {
                addCandidate(len * 2, at + y * stride);
                y += len;
                if (y >= h4) {
                    return 1;
                }
                len = Math.max(step, Tables.blockDims[blockSize[at + y * stride]][1]);
            }
        }
    }

    private static int[][] load() {
        try (InputStream in = PartitionHelper.class.getResourceAsStream("av1_cdfs.bin")) {
            if (in == null) {
                throw new IOException("missing resource: av1_cdfs.bin");
            }
            DataInputStream data = new DataInputStream(in);
            int[][] tables = new int[4][TABLE_SIZE];
            for (int[] table : tables) {
                for (int i = 0; i < TABLE_SIZE; i++) {
                    table[i] = data.readUnsignedShort();
                }
            }
            if (data.read() != -1) {
                throw new IOException("av1_cdfs.bin has the wrong length");
            }
            return tables;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
