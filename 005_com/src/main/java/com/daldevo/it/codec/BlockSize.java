package com.daldevo.it.codec;

/** The geometry of one AV1 transform size, in 4x4 units. */
final class BlockSize {

    /** Width and height. */
    final int stepW;
    final int stepH;
    /** log2 of width and height. */
    final int ctxX;
    final int ctxY;
    /** log2 of the smaller and the larger side: the square sizes around it. */
    final int treeIdx;
    final int depth;
    /** The next smaller transform size a split gives. */
    final int nextSize;
    /** The coefficient CDF category. */
    final int qLevel;

    BlockSize(int stepW, int stepH, int ctxX, int ctxY, int treeIdx, int depth, int nextSize, int qLevel) {
        this.stepW = stepW;
        this.stepH = stepH;
        this.ctxX = ctxX;
        this.ctxY = ctxY;
        this.treeIdx = treeIdx;
        this.depth = depth;
        this.nextSize = nextSize;
        this.qLevel = qLevel;
    }
}
