package com.daldevo.it.codec;

/**
 * The AV1 tables the encoder ({@link Av1Encoder}) works from, in the numbering of dav1d's enums:
 * block sizes (0 = 128x128 .. 21 = 4x4), partition levels (0 = 128x128 .. 4 = 8x8) and shapes,
 * transform sizes (0 = 4x4 .. 4 = 64x64, then the rectangles) and types (0 = DCT_DCT .. 9 = IDTX,
 * 16 = WHT). Values of the AV1 specification as dav1d 1.0.0 tabulates them.
 */
final class Tables {

    /** Width, height and their log2, in 4x4 units, by block size. */
    static final int[][] blockDims = {
            {32, 32, 5, 5},
            {32, 16, 5, 4},
            {16, 32, 4, 5},
            {16, 16, 4, 4},
            {16, 8, 4, 3},
            {16, 4, 4, 2},
            {8, 16, 3, 4},
            {8, 8, 3, 3},
            {8, 4, 3, 2},
            {8, 2, 3, 1},
            {4, 16, 2, 4},
            {4, 8, 2, 3},
            {4, 4, 2, 2},
            {4, 2, 2, 1},
            {4, 1, 2, 0},
            {2, 8, 1, 3},
            {2, 4, 1, 2},
            {2, 2, 1, 1},
            {2, 1, 1, 0},
            {1, 4, 0, 2},
            {1, 2, 0, 1},
            {1, 1, 0, 0},
    };

    /** The block sizes of each partition shape (two for the T shapes), by level. */
    static final int[][][] blockModes = {
            {{0, 0}, {1, 0}, {2, 0}, {0, 0}, {3, 1}, {1, 3}, {3, 2}, {2, 3}, {0, 0}, {0, 0}},
            {{3, 0}, {4, 0}, {6, 0}, {0, 0}, {7, 4}, {4, 7}, {7, 6}, {6, 7}, {5, 0}, {10, 0}},
            {{7, 0}, {8, 0}, {11, 0}, {0, 0}, {12, 8}, {8, 12}, {12, 11}, {11, 12}, {9, 0}, {15, 0}},
            {{12, 0}, {13, 0}, {16, 0}, {0, 0}, {17, 13}, {13, 17}, {17, 16}, {16, 17}, {14, 0}, {19, 0}},
            {{17, 0}, {18, 0}, {20, 0}, {21, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
    };

    /** Partition context values left above (0) and to the left (1), by level and shape. */
    static final int[][][] ctxValues = {
            {{0, 0, 16, 255, 0, 16, 16, 16, 255, 255}, {16, 16, 24, 255, 16, 24, 24, 24, 16, 28}, {24, 24, 28, 255, 24, 28, 28, 28, 24, 30}, {28, 28, 30, 255, 28, 30, 30, 30, 28, 31}, {30, 30, 31, 31, 255, 255, 255, 255, 255, 255}},
            {{0, 16, 0, 255, 16, 16, 0, 16, 255, 255}, {16, 24, 16, 255, 24, 24, 16, 24, 28, 16}, {24, 28, 24, 255, 28, 28, 24, 28, 30, 24}, {28, 30, 28, 255, 30, 30, 28, 30, 31, 28}, {30, 31, 30, 31, 255, 255, 255, 255, 255, 255}},
    };

    /** Transform sizes. */
    static final BlockSize[] sizeInfo = {
            new BlockSize(1, 1, 0, 0, 0, 0, 0, 0),
            new BlockSize(2, 2, 1, 1, 1, 1, 0, 1),
            new BlockSize(4, 4, 2, 2, 2, 2, 1, 2),
            new BlockSize(8, 8, 3, 3, 3, 3, 2, 3),
            new BlockSize(16, 16, 4, 4, 4, 4, 3, 4),
            new BlockSize(1, 2, 0, 1, 0, 1, 0, 1),
            new BlockSize(2, 1, 1, 0, 0, 1, 0, 1),
            new BlockSize(2, 4, 1, 2, 1, 2, 1, 2),
            new BlockSize(4, 2, 2, 1, 1, 2, 1, 2),
            new BlockSize(4, 8, 2, 3, 2, 3, 2, 3),
            new BlockSize(8, 4, 3, 2, 2, 3, 2, 3),
            new BlockSize(8, 16, 3, 4, 3, 4, 3, 4),
            new BlockSize(16, 8, 4, 3, 3, 4, 3, 4),
            new BlockSize(1, 4, 0, 2, 0, 2, 5, 1),
            new BlockSize(4, 1, 2, 0, 0, 2, 6, 1),
            new BlockSize(2, 8, 1, 3, 1, 3, 7, 2),
            new BlockSize(8, 2, 3, 1, 1, 3, 8, 2),
            new BlockSize(4, 16, 2, 4, 2, 4, 9, 3),
            new BlockSize(16, 4, 4, 2, 2, 4, 10, 3),
    };

    /** The largest transform of each block size: luma, then chroma at 4:2:0, 4:2:2, 4:4:4. */
    static final int[][] modeIndex = {
            {4, 3, 3, 3},
            {4, 3, 3, 3},
            {4, 3, 0, 3},
            {4, 3, 3, 3},
            {12, 10, 3, 3},
            {18, 16, 10, 10},
            {11, 9, 0, 3},
            {3, 2, 9, 3},
            {10, 8, 2, 10},
            {16, 14, 8, 16},
            {17, 15, 0, 9},
            {9, 7, 0, 9},
            {2, 1, 7, 2},
            {8, 6, 1, 8},
            {14, 6, 6, 14},
            {15, 13, 0, 15},
            {7, 5, 0, 7},
            {1, 0, 5, 1},
            {6, 0, 0, 6},
            {13, 5, 0, 13},
            {5, 0, 0, 5},
            {0, 0, 0, 0},
    };

    /** The chroma transform type of each chroma mode. */
    static final int[] rateSteps = {0, 1, 2, 0, 3, 1, 2, 2, 1, 3, 1, 2, 3, 0};

    /** The last partition symbol of each level. */
    static final int[] bitTable = {7, 9, 9, 9, 3};

    /** The transform types of the reduced intra set, in coding order. */
    static final int[] intraModes = {9, 0, 3, 1, 2};

    /** Base-level context offsets by row and column, for square, wide and tall transforms. */
    static final int[][][] magTable = {
            {{0, 1, 6, 6, 21}, {1, 6, 6, 21, 21}, {6, 6, 21, 21, 21}, {6, 21, 21, 21, 21}, {21, 21, 21, 21, 21}},
            {{0, 16, 6, 6, 21}, {16, 16, 6, 21, 21}, {16, 16, 21, 21, 21}, {16, 16, 21, 21, 21}, {16, 16, 21, 21, 21}},
            {{0, 11, 11, 11, 11}, {11, 11, 11, 11, 11}, {6, 6, 21, 21, 21}, {6, 21, 21, 21, 21}, {21, 21, 21, 21, 21}},
    };

    /** The all-zero context of a luma transform smaller than its block, by neighbour levels. */
    static final int[][] chromaCtxTable = {{1, 2, 2, 2, 3}, {2, 4, 4, 4, 5}, {2, 4, 4, 4, 5}, {2, 4, 4, 4, 5}, {3, 5, 5, 5, 6}};

    /** The luma mode each filter intra mode stands for, for the transform type context. */
    static final int[] angleMap = {0, 1, 2, 6, 0};

    /** The key-frame luma mode context of each neighbour's mode. */
    static final int[] ctxCount = {0, 1, 2, 3, 4, 4, 4, 4, 3, 0, 1, 2, 0};

    private Tables() {
    }
}
