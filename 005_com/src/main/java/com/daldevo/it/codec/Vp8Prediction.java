/*
 * Marks block edges as bits in flag arrays and fills per-segment level tables for blocks placed
 * inside a 32-unit area. The reconstruct methods write four bytes per unit into a destination grid
 * from a prediction table, then call the token methods. Those methods OR one bit per row or column
 * into short arrays addressed by coeffIndex or coeffIndexUv, and update the top and left neighbour
 * context arrays that the next block reads. Each array entry holds 16 bits, so two node entries
 * cover 32 rows or columns, while chroma at halved resolution splits at bit 8 instead.
 * predictIntraFrame fills the 16-entry slots laid out by modeIndex with clamped levels, and
 * initFilterTables derives limit tables from a single level.
 */
package com.daldevo.it.codec;

import java.util.Arrays;

final class Vp8Prediction {
    private Vp8Prediction() {
    }

    /**
     * Sized to the index helpers: coeffIndex stays below 384 and coeffIndexUv below 256, matching
     * the first two arrays. clear resets all four for reuse, because the token methods only ever
     * OR bits in.
     */
    static final class ContextBuffers {
        final short[] coeffProbs = new short[384];
        final short[] modeProbs = new short[256];
        final byte[] skipFlags = new byte[4];
        final short[] segmentProbs = new short[32];

        void clear() {
            Arrays.fill(coeffProbs, (short) 0);
            Arrays.fill(modeProbs, (short) 0);
            Arrays.fill(skipFlags, (byte) 0);
            Arrays.fill(segmentProbs, (short) 0);
        }
    }

    static final class NodeCounts {
        int skipCount;
        final int[] countsA = new int[3];
        final int[] countsB = new int[3];
        final int[] countsC = new int[2];
    }

    /**
     * Every cell of the 3 by 4 grid is created at construction, so no cell is ever null.
     */
    static final class BlockGrid {
        final NodeCounts[][] grid = new NodeCounts[3][4];

        BlockGrid() {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 4; col++) {
                    grid[row][col] = new NodeCounts();
                }
            }
        }
    }

    /**
     * With type 0 or 1, band below 32, ctx below 3 and node 0 or 1, the result stays below 384.
     * Example: type 1, band 5, ctx 2, node 1 gives ((32+5)*3+2)*2+1 = 227.
     */
    static int coeffIndex(int type, int band, int ctx, int node) {
        return ((type * 32 + band) * 3 + ctx) * 2 + node;
    }

    /**
     * Same layout with only two ctx values, so type 1, band 31, ctx 1, node 1 gives the largest
     * index, 255.
     */
    static int coeffIndexUv(int type, int band, int ctx, int node) {
        return ((type * 32 + band) * 2 + ctx) * 2 + node;
    }

    /**
     * Each group spans 64 entries and each slot 16, so modeIndex(i, s, 0, 0) is i*64 + s*16. That
     * is the stride predictIntraFrame fills and the reconstruct methods read at predOffset, +16,
     * +32 and +48.
     */
    static int modeIndex(int group, int slot, int ctx, int node) {
        return ((group * 4 + slot) * 8 + ctx) * 2 + node;
    }

    /**
     * ORs the bit in, so marks from several blocks accumulate until ContextBuffers.clear.
     */
    private static void setBitFlag(short[] flags, int index, int bit) {
        flags[index] |= bit;
    }

    /**
     * Addresses four 32 by 32 planes in one 4096-byte array: plane and dir pick a base of 0, 1024,
     * 2048 or 3072, then row times 32 plus column is added. Example: plane 1, dir 0, row 2, col 3
     * gives 2048 + 67 = 2115.
     */
    private static int pixelOffset(int plane, int dir, int row, int col) {
        return ((plane * 2 + dir) * 32 + row) * 32 + col;
    }

    /**
     * Records a level per unit and the block's extent for one layout-sized block at offset, so
     * later walks can hop from block to block. A split applies only at depth 0 or 1 with a nonzero
     * splitMode, taking bit row*4+col of splitFlags[depth]; row and col double at each level.
     */
    private static void predictSubblocks(byte[] out, int offset, int splitMode, int depth, int row, int col, int[] splitFlags) {
        Layout layout = Tables.layouts[splitMode];
        int explicitSplit = (splitMode == 0 || depth > 1) ? 0 : ((splitFlags[depth] >> (row * 4 + col)) & 1);
        if (explicitSplit != 0) {
            int child = layout.child;
            int halfW = layout.width >> 1;
            int halfH = layout.height >> 1;
            predictSubblocks(out, offset, child, depth + 1, row * 2, col * 2, splitFlags);
            // Wide layouts split into left and right halves, tall ones into top and bottom, and
            // square ones into four quadrants; halfH*32 moves down whole rows because each plane
            // row is 32 entries.
            if (layout.width >= layout.height) {
                predictSubblocks(out, offset + halfW, child, depth + 1, row * 2, col * 2 + 1, splitFlags);
            }
            if (layout.height >= layout.width) {
                predictSubblocks(out, offset + halfH * 32, child, depth + 1, row * 2 + 1, col * 2, splitFlags);
                if (layout.width >= layout.height) {
                    predictSubblocks(out, offset + halfH * 32 + halfW, child, depth + 1, row * 2 + 1, col * 2 + 1, splitFlags);
                }
            }
        } else {
            // At a leaf, the dir 0 planes hold levels capped at 2 so they fit the three ctx values
            // of coeffIndex. Dir 1 stores the block width at the block's first column of each row
            // and its height across the top row, giving the step lengths that the inner-edge walks
            // in decodeLumaTokens use.
            int lumaA = MathUtil.min(2, layout.widthLog2);
            int lumaB = MathUtil.min(2, layout.heightLog2);
            int span = 1 << layout.widthLog2;
            for (int r = 0; r < layout.height; r++) {
                Arrays.fill(out, offset + pixelOffset(0, 0, r, 0), offset + pixelOffset(0, 0, r, 0) + span, (byte) lumaA);
                Arrays.fill(out, offset + pixelOffset(1, 0, r, 0), offset + pixelOffset(1, 0, r, 0) + span, (byte) lumaB);
                out[offset + pixelOffset(0, 1, r, 0)] = (byte) layout.width;
            }
            Arrays.fill(out, offset + pixelOffset(1, 1, 0, 0), offset + pixelOffset(1, 1, 0, 0) + span, (byte) layout.height);
        }
    }

    private static void decodeLumaTokens(
        short[] flags,
        int rowBase,
        int colBase,
        int width,
        int height,
        int skipInner,
        int splitMode,
        int[] splitFlags,
        byte[] topCtx,
        int topOffset,
        byte[] leftCtx,
        int leftOffset
    ) {
        Layout layout = Tables.layouts[splitMode];
        // Scratch map filled by predictSubblocks, covering all four pixelOffset planes; blocks are
        // tiled at y*32+x and numbered by blockRow and blockCol to select their split bits.
        byte[] modes = new byte[4096];
        int blockRow = 0;
        for (int y = 0; y < height; y += layout.height) {
            int blockCol = 0;
            for (int x = 0; x < width; x += layout.width) {
                predictSubblocks(modes, y * 32 + x, splitMode, 0, blockRow, blockCol, splitFlags);
                blockCol++;
            }
            blockRow++;
        }
        // Left edge: row r sets bit rowBase+r, and bits 16 and above go to the node 1 entry
        // shifted down by 16; the unsigned compare keeps bit 31 on the high side. Example: rowBase
        // 18 gives mask 1<<18, which sets bit 2 of node 1. The level is the smaller of this
        // block's first-column level and the left neighbour's.
        int rowMask = 1 << rowBase;
        for (int r = 0; r < height; r++) {
            int hi = Integer.compareUnsigned(rowMask, 0x10000) >= 0 ? 1 : 0;
            setBitFlag(
                flags,
                coeffIndex(0, colBase, MathUtil.min(modes[pixelOffset(0, 0, r, 0)], leftCtx[leftOffset + r]), hi),
                rowMask >>> (hi << 4)
            );
            rowMask <<= 1;
        }
        // The top edge works the same way per column, using type 1, the row position as band and
        // the top neighbour's level.
        int colMask = 1 << colBase;
        for (int c = 0; c < width; c++) {
            int hi = Integer.compareUnsigned(colMask, 0x10000) >= 0 ? 1 : 0;
            setBitFlag(
                flags,
                coeffIndex(1, rowBase, MathUtil.min(modes[pixelOffset(1, 0, 0, c)], topCtx[topOffset + c]), hi),
                colMask >>> (hi << 4)
            );
            colMask <<= 1;
        }
        // Inner edges: each walk starts at the first block's extent and hops by the extent stored
        // at each boundary, marking it with the smaller level of the two blocks that meet there.
        if (skipInner == 0) {
            for (int r = 0, rowMask2 = 1 << rowBase; r < height; r++) {
                int hi = Integer.compareUnsigned(rowMask2, 0x10000) >= 0 ? 1 : 0;
                int updated = rowMask2 >>> (hi << 4);
                byte prev = modes[pixelOffset(0, 0, r, 0)];
                for (int c = modes[pixelOffset(0, 1, r, 0)]; c < width; c += modes[pixelOffset(0, 1, r, c)]) {
                    byte cur = modes[pixelOffset(0, 0, r, c)];
                    setBitFlag(flags, coeffIndex(0, colBase + c, MathUtil.min(cur, prev), hi), updated);
                    prev = cur;
                }
                rowMask2 <<= 1;
            }
            for (int c = 0, colMask2 = 1 << colBase; c < width; c++) {
                int hi = Integer.compareUnsigned(colMask2, 0x10000) >= 0 ? 1 : 0;
                int updated = colMask2 >>> (hi << 4);
                byte prev = modes[pixelOffset(1, 0, 0, c)];
                for (int r = modes[pixelOffset(1, 1, 0, c)]; r < height; r += modes[pixelOffset(1, 1, r, c)]) {
                    byte cur = modes[pixelOffset(1, 0, r, c)];
                    setBitFlag(flags, coeffIndex(1, rowBase + r, MathUtil.min(prev, cur), hi), updated);
                    prev = cur;
                }
                colMask2 <<= 1;
            }
        }
        // The last column of plane 0 levels and the bottom row of plane 1 levels become the
        // neighbour context for the block to the right and the block below.
        for (int r = 0; r < height; r++) {
            leftCtx[leftOffset + r] = modes[pixelOffset(0, 0, r, width - 1)];
        }
        System.arraycopy(modes, pixelOffset(1, 0, height - 1, 0), topCtx, topOffset, width);
    }

    /**
     * Every subblock shares one layout here, so the levels are the layout's log2 sizes capped at 2
     * and no per-unit map is needed; inner edges are always marked.
     */
    private static void decodeChromaTokens(
        short[] flags,
        int rowBase,
        int colBase,
        int width,
        int height,
        int mode,
        byte[] topCtx,
        int topOffset,
        byte[] leftCtx,
        int leftOffset
    ) {
        Layout layout = Tables.layouts[mode];
        int leftLimit = MathUtil.min(2, layout.widthLog2);
        int topLimit = MathUtil.min(2, layout.heightLog2);
        int mask = 1 << rowBase;
        for (int r = 0; r < height; r++) {
            int hi = Integer.compareUnsigned(mask, 0x10000) >= 0 ? 1 : 0;
            setBitFlag(flags, coeffIndex(0, colBase, MathUtil.min(leftLimit, leftCtx[leftOffset + r]), hi), mask >>> (hi << 4));
            mask <<= 1;
        }
        int colMask = 1 << colBase;
        for (int c = 0; c < width; c++) {
            int hi = Integer.compareUnsigned(colMask, 0x10000) >= 0 ? 1 : 0;
            setBitFlag(flags, coeffIndex(1, rowBase, MathUtil.min(topLimit, topCtx[topOffset + c]), hi), colMask >>> (hi << 4));
            colMask <<= 1;
        }
        int stepX = layout.width;
        int bitRow = 1 << rowBase;
        // spanRow holds bits rowBase through rowBase+height-1 and is built in a long so that a
        // span reaching bit 31 cannot overflow. Example: rowBase 4 and height 8 give (16<<8)-16 =
        // 0xFF0, all in the low half. Each inner vertical boundary, at multiples of the layout
        // width, gets the whole span at once.
        int spanRow = (int) (((bitRow & 0xFFFFFFFFL) << height) - (bitRow & 0xFFFFFFFFL));
        int spanRowLo = spanRow & 0xFFFF;
        int spanRowHi = spanRow >>> 16;
        for (int x = stepX; x < width; x += stepX) {
            if (spanRowLo != 0) {
                setBitFlag(flags, coeffIndex(0, colBase + x, leftLimit, 0), spanRowLo);
            }
            if (spanRowHi != 0) {
                setBitFlag(flags, coeffIndex(0, colBase + x, leftLimit, 1), spanRowHi);
            }
        }
        int stepY = layout.height;
        int bitCol = 1 << colBase;
        int spanCol = (int) (((bitCol & 0xFFFFFFFFL) << width) - (bitCol & 0xFFFFFFFFL));
        int spanColLo = spanCol & 0xFFFF;
        int spanColHi = spanCol >>> 16;
        for (int y = stepY; y < height; y += stepY) {
            if (spanColLo != 0) {
                setBitFlag(flags, coeffIndex(1, rowBase + y, topLimit, 0), spanColLo);
            }
            if (spanColHi != 0) {
                setBitFlag(flags, coeffIndex(1, rowBase + y, topLimit, 1), spanColHi);
            }
        }
        // The layout's limits become the neighbour context for the following blocks.
        ArrayUtil.fillRun(topCtx, topOffset, topLimit, width);
        ArrayUtil.fillRun(leftCtx, leftOffset, leftLimit, height);
    }

    /**
     * Variant for the two-value ctx arrays addressed by coeffIndexUv. widthLog2 and heightLog2
     * receive the horizontal and vertical subsampling shifts, and the level is 1 when the layout
     * has a nonzero log2 size, else 0.
     */
    private static void decodeSplitTokens(
        short[] flags,
        int rowBase,
        int colBase,
        int width,
        int height,
        int skipInner,
        int mode,
        byte[] topCtx,
        int topOffset,
        byte[] leftCtx,
        int leftOffset,
        int widthLog2,
        int heightLog2
    ) {
        Layout layout = Tables.layouts[mode];
        int leftLimit = layout.widthLog2 != 0 ? 1 : 0;
        int topLimit = layout.heightLog2 != 0 ? 1 : 0;
        // With shift 1 a 32-unit area holds 16 rows, so masks split at bit 8 (threshold 8, limit
        // 256) and high bits move down by 8; with shift 0 the split is at bit 16, as in the luma
        // methods. Example: shiftY 1 and rowBase 10 give bit 1024, which is at least 256, so node
        // 1 gets 1024>>>8 = 4.
        int heightShift = 4 - heightLog2;
        int widthShift = 4 - widthLog2;
        int heightThresh = 16 >> heightLog2;
        int widthThresh = 16 >> widthLog2;
        int heightLimit = 1 << heightThresh;
        int widthLimit = 1 << widthThresh;
        int bitRow = 1 << rowBase;
        for (int r = 0; r < height; r++) {
            int hi = Integer.compareUnsigned(bitRow, heightLimit) >= 0 ? 1 : 0;
            setBitFlag(flags, coeffIndexUv(0, colBase, MathUtil.min(leftLimit, leftCtx[leftOffset + r]), hi), bitRow >>> (hi << heightShift));
            bitRow <<= 1;
        }
        int bitCol = 1 << colBase;
        for (int c = 0; c < width; c++) {
            int hi = Integer.compareUnsigned(bitCol, widthLimit) >= 0 ? 1 : 0;
            setBitFlag(flags, coeffIndexUv(1, rowBase, MathUtil.min(topLimit, topCtx[topOffset + c]), hi), bitCol >>> (hi << widthShift));
            bitCol <<= 1;
        }
        // Inner boundaries are marked only when skipInner is 0, with each span split at the same
        // threshold as the outer edges.
        if (skipInner == 0) {
            int stepX = layout.width;
            int bitRow2 = 1 << rowBase;
            int spanRow = (int) (((bitRow2 & 0xFFFFFFFFL) << height) - (bitRow2 & 0xFFFFFFFFL));
            int spanRowLo = spanRow & ((1 << heightThresh) - 1);
            int spanRowHi = spanRow >>> heightThresh;
            for (int x = stepX; x < width; x += stepX) {
                if (spanRowLo != 0) {
                    setBitFlag(flags, coeffIndexUv(0, colBase + x, leftLimit, 0), spanRowLo);
                }
                if (spanRowHi != 0) {
                    setBitFlag(flags, coeffIndexUv(0, colBase + x, leftLimit, 1), spanRowHi);
                }
            }
            int stepY = layout.height;
            int bitCol2 = 1 << colBase;
            int spanCol = (int) (((bitCol2 & 0xFFFFFFFFL) << width) - (bitCol2 & 0xFFFFFFFFL));
            int spanColLo = spanCol & ((1 << widthThresh) - 1);
            int spanColHi = spanCol >>> widthThresh;
            for (int y = stepY; y < height; y += stepY) {
                if (spanColLo != 0) {
                    setBitFlag(flags, coeffIndexUv(1, rowBase + y, topLimit, 0), spanColLo);
                }
                if (spanColHi != 0) {
                    setBitFlag(flags, coeffIndexUv(1, rowBase + y, topLimit, 1), spanColHi);
                }
            }
        }
        ArrayUtil.fillRun(topCtx, topOffset, topLimit, width);
        ArrayUtil.fillRun(leftCtx, leftOffset, leftLimit, height);
    }

    /**
     * Luma size is the block dimension clipped to the frame: frameW 100, x 96 and limit 16 give 4,
     * while a block starting exactly at the frame edge gets 0 and is skipped. x & 31 and y & 31
     * give the position inside the 32-unit masks.
     */
    static void reconstructMacroblock(
        ContextBuffers ctx,
        byte[] dst,
        int stride,
        byte[] pred,
        int predOffset,
        int x,
        int y,
        int frameW,
        int frameH,
        int blockSizeIdx,
        int tokenMode,
        int splitMode,
        int subsampling,
        byte[] topCtxA,
        int topOffsetA,
        byte[] leftCtxA,
        int leftOffsetA,
        byte[] topCtxB,
        int topOffsetB,
        byte[] leftCtxB,
        int leftOffsetB
    ) {
        int[] limits = Tables.blockDimensions[blockSizeIdx];
        int lumaW = MathUtil.min(frameW - x, limits[0]);
        int lumaH = MathUtil.min(frameH - y, limits[1]);
        int x0 = x & 31;
        int y0 = y & 31;
        if (lumaW != 0 && lumaH != 0) {
            // Each unit takes four bytes of dst. Bytes 0 and 1 take the two prediction entries
            // that sit 16 apart, and every unit of the block gets the same values.
            int pos = (y * stride + x) * 4;
            for (int row = 0; row < lumaH; row++) {
                for (int col = 0; col < lumaW; col++) {
                    dst[pos + col * 4] = pred[predOffset];
                    dst[pos + col * 4 + 1] = pred[predOffset + 16];
                }
                pos += stride * 4;
            }
            decodeChromaTokens(ctx.coeffProbs, y0, x0, lumaW, lumaH, tokenMode, topCtxA, topOffsetA, leftCtxA, leftOffsetA);
        }
        // A null topCtxB limits the work to bytes 0 and 1 and their edges.
        if (topCtxB == null) {
            return;
        }
        // Subsampling 1 halves both directions, 3 halves neither, and any other value halves only
        // the horizontal one.
        int shiftX = subsampling != 3 ? 1 : 0;
        int shiftY = subsampling == 1 ? 1 : 0;
        // Chroma extents round the frame size up after shifting: frameW 101, x 96, limit 16 and
        // shiftX 1 give min(51 - 48, 8) = 3.
        int chromaW = MathUtil.min(((frameW + shiftX) >> shiftX) - (x >> shiftX), (limits[0] + shiftX) >> shiftX);
        int chromaH = MathUtil.min(((frameH + shiftY) >> shiftY) - (y >> shiftY), (limits[1] + shiftY) >> shiftY);
        if (chromaW == 0 || chromaH == 0) {
            return;
        }
        int cx = x0 >> shiftX;
        int cy = y0 >> shiftY;
        // Chroma units are addressed at the shifted coordinates, in the same dst and with the same
        // stride, and fill bytes 2 and 3.
        int pos = ((y >> shiftY) * stride + (x >> shiftX)) * 4;
        for (int row = 0; row < chromaH; row++) {
            for (int col = 0; col < chromaW; col++) {
                dst[pos + col * 4 + 2] = pred[predOffset + 32];
                dst[pos + col * 4 + 3] = pred[predOffset + 48];
            }
            pos += stride * 4;
        }
        // Inner chroma boundaries are always marked here, because skipInner is passed as 0.
        decodeSplitTokens(
            ctx.modeProbs,
            cy,
            cx,
            chromaW,
            chromaH,
            0,
            splitMode,
            topCtxB,
            topOffsetB,
            leftCtxB,
            leftOffsetB,
            shiftX,
            shiftY
        );
    }

    /**
     * Uses the same unit fill and clipping as reconstructMacroblock, but the luma edges follow the
     * per-subblock split map in decodeLumaTokens, and skipInner suppresses inner boundaries in
     * both planes.
     */
    static void reconstructSplitMacroblock(
        ContextBuffers ctx,
        byte[] dst,
        int stride,
        byte[] pred,
        int predOffset,
        int x,
        int y,
        int frameW,
        int frameH,
        int skipInner,
        int blockSizeIdx,
        int lumaSplitMode,
        int[] splitFlags,
        int chromaMode,
        int subsampling,
        byte[] topCtxA,
        int topOffsetA,
        byte[] leftCtxA,
        int leftOffsetA,
        byte[] topCtxB,
        int topOffsetB,
        byte[] leftCtxB,
        int leftOffsetB
    ) {
        int[] limits = Tables.blockDimensions[blockSizeIdx];
        int lumaW = MathUtil.min(frameW - x, limits[0]);
        int lumaH = MathUtil.min(frameH - y, limits[1]);
        int x0 = x & 31;
        int y0 = y & 31;
        if (lumaW != 0 && lumaH != 0) {
            int pos = (y * stride + x) * 4;
            for (int row = 0; row < lumaH; row++) {
                for (int col = 0; col < lumaW; col++) {
                    dst[pos + col * 4] = pred[predOffset];
                    dst[pos + col * 4 + 1] = pred[predOffset + 16];
                }
                pos += stride * 4;
            }
            decodeLumaTokens(
                ctx.coeffProbs,
                y0,
                x0,
                lumaW,
                lumaH,
                skipInner,
                lumaSplitMode,
                splitFlags,
                topCtxA,
                topOffsetA,
                leftCtxA,
                leftOffsetA
            );
        }
        if (topCtxB == null) {
            return;
        }
        int shiftX = subsampling != 3 ? 1 : 0;
        int shiftY = subsampling == 1 ? 1 : 0;
        int chromaW = MathUtil.min(((frameW + shiftX) >> shiftX) - (x >> shiftX), (limits[0] + shiftX) >> shiftX);
        int chromaH = MathUtil.min(((frameH + shiftY) >> shiftY) - (y >> shiftY), (limits[1] + shiftY) >> shiftY);
        if (chromaW == 0 || chromaH == 0) {
            return;
        }
        int cx = x0 >> shiftX;
        int cy = y0 >> shiftY;
        int pos = ((y >> shiftY) * stride + (x >> shiftX)) * 4;
        for (int row = 0; row < chromaH; row++) {
            for (int col = 0; col < chromaW; col++) {
                dst[pos + col * 4 + 2] = pred[predOffset + 32];
                dst[pos + col * 4 + 3] = pred[predOffset + 48];
            }
            pos += stride * 4;
        }
        decodeSplitTokens(
            ctx.modeProbs,
            cy,
            cx,
            chromaW,
            chromaH,
            skipInner,
            chromaMode,
            topCtxB,
            topOffsetB,
            leftCtxB,
            leftOffsetB,
            shiftX,
            shiftY
        );
    }

    /**
     * Writes one 64-byte group per segment: eight groups when segmentation is on, else one. Slots
     * 0 to 3 hold 16 levels each, for levels[0], levels[1], levelU and levelV. When both levels[0]
     * and levels[1] are 0, every slot is zeroed, U and V included. Without separateValues, all
     * four slots use edges[0].
     */
    static void predictIntraFrame(byte[] dst, FrameParams frame, byte[] edges) {
        int count = frame.segmentation.enabled != 0 ? 8 : 1;
        if (frame.loopFilter.levels[0] == 0 && frame.loopFilter.levels[1] == 0) {
            Arrays.fill(dst, 0, count * 64, (byte) 0);
            return;
        }
        FilterDeltas deltas = frame.loopFilter.deltasEnabled != 0 ? frame.loopFilter.deltas : null;
        for (int i = 0; i < count; i++) {
            SegmentParams segment = frame.segmentation.enabled != 0 ? frame.segmentation.segmentData.segments[i] : null;
            fillIntraPrediction(dst, modeIndex(i, 0, 0, 0), frame.loopFilter.levels[0], edges[0], segment != null ? segment.levelDeltaY0 : 0, deltas);
            fillIntraPrediction(
                dst,
                modeIndex(i, 1, 0, 0),
                frame.loopFilter.levels[1],
                edges[frame.headerInfo.planes.separateValues != 0 ? 1 : 0],
                segment != null ? segment.levelDeltaY1 : 0,
                deltas
            );
            fillIntraPredictionOrZero(dst, modeIndex(i, 2, 0, 0), frame.loopFilter.levelU, edges[frame.headerInfo.planes.separateValues != 0 ? 2 : 0], segment != null ? segment.levelDeltaU : 0, deltas);
            fillIntraPredictionOrZero(dst, modeIndex(i, 3, 0, 0), frame.loopFilter.levelV, edges[frame.headerInfo.planes.separateValues != 0 ? 3 : 0], segment != null ? segment.levelDeltaV : 0, deltas);
        }
    }

    /**
     * For each index i from 0 to 63, a nonzero level shifts i right by (level+3)>>2 and caps the
     * result at 9-level, then floors it at 1; the edge limit adds 2*(i+2). Example: level 5 and i
     * 20 give 20>>2 = 5, capped to 4, so the edge limit is 44+4 = 48. Level 0 keeps the limit at i
     * and stores 255 as the second sharpness value.
     */
    static void initFilterTables(FilterLimits params, int level) {
        int shift = level;
        for (int i = 0; i < 64; i++) {
            int limit = i;
            if (shift > 0) {
                limit = MathUtil.min(limit >> ((shift + 3) >> 2), 9 - shift);
            }
            int floor = MathUtil.max(limit, 1);
            params.interiorLimits[i] = (byte) floor;
            params.edgeLimits[i] = (byte) (2 * (i + 2) + floor);
        }
        params.sharpness[0] = (shift + 3) >> 2;
        params.sharpness[1] = shift != 0 ? (9 - shift) : 255L;
    }

    /**
     * Base plus edge is clamped to 0..63, then the segment delta is added and the sum clamped
     * again. With deltas, the 16 entries form 8 rows of 2: row 0 uses rowDeltas[0] only, and later
     * rows add columnDeltas[col] plus rowDeltas[row], doubled when the value is 32 or more.
     * Example: value 40, rowDeltas[2] 2 and columnDeltas[1] -1 put 40 + 1*2 = 42 in entry 5.
     */
    private static void fillIntraPrediction(byte[] dst, int offset, int base, int edge, int delta, FilterDeltas deltas) {
        int value = MathUtil.clamp(MathUtil.clamp(base + edge, 0, 63) + delta, 0, 63);
        if (deltas == null) {
            Arrays.fill(dst, offset, offset + 16, (byte) value);
            return;
        }
        int hiShift = value >= 32 ? 1 : 0;
        byte first = (byte) MathUtil.clamp(value + deltas.rowDeltas[0] * (1 << hiShift), 0, 63);
        dst[offset + 1] = first;
        dst[offset] = first;
        for (int row = 1; row < 8; row++) {
            for (int col = 0; col < 2; col++) {
                dst[offset + row * 2 + col] = (byte) MathUtil.clamp(value + (deltas.columnDeltas[col] + deltas.rowDeltas[row]) * (1 << hiShift), 0, 63);
            }
        }
    }

    /**
     * A zero base zeroes the slot, ignoring edge, delta and deltas.
     */
    private static void fillIntraPredictionOrZero(byte[] dst, int offset, int base, int edge, int delta, FilterDeltas deltas) {
        if (base == 0) {
            Arrays.fill(dst, offset, offset + 16, (byte) 0);
        } else {
            fillIntraPrediction(dst, offset, base, edge, delta, deltas);
        }
    }
}
