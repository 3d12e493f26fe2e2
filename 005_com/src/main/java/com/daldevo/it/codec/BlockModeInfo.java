/*
 * Mutable record of one block's paired frame references, reference counts and modes, with segment
 * and skip fields.
 */
package com.daldevo.it.codec;

public final class BlockModeInfo {
    public final int[] frameRefs = new int[2];
    public final int[] refCounts = new int[2];
    public final int[] modes = new int[2];
    public int segmentId;
    public int skipFlag;

    /**
     * Copies element-wise into this object's own final arrays rather than sharing the source's.
     */
    public void copyFrom(BlockModeInfo o) {
        frameRefs[0] = o.frameRefs[0];
        frameRefs[1] = o.frameRefs[1];
        refCounts[0] = o.refCounts[0];
        refCounts[1] = o.refCounts[1];
        modes[0] = o.modes[0];
        modes[1] = o.modes[1];
        segmentId = o.segmentId;
        skipFlag = o.skipFlag;
    }
}
