/*
 * Runs the block filter in place over a band of 8-row luma strips. For each strip it first saves
 * the bottom two rows of each plane into the spare bank of the top backup. It then walks 64-sample
 * column units, looks up each quadrant's preset in filterBlocks and decodes luma and chroma
 * strengths. For each active 8-wide block it picks a direction with intraOp and calls the blendOps
 * variant for each plane. Left neighbours come from holdbuf, top neighbours from the backup bank,
 * and bottom neighbours straight from the picture.
 */
package com.daldevo.it.codec;

final class MacroblockReconstructor {

    private static final int FLAG_LEFT_EDGE = 0x1;
    private static final int FLAG_RIGHT_EDGE = 0x2;

    private MacroblockReconstructor() {
    }

    /* Chroma direction for each luma direction, second row for layout 2 */
    private static final int[][] SUB_MODE_TABLE = {
            {0, 1, 2, 3, 4, 5, 6, 7},
            {7, 0, 2, 4, 5, 6, 6, 6},
    };

    /**
     * Copies two rows per plane into dst at dstOffs: luma from row 6, and chroma from row 2 when
     * uvShift is 1 or row 6 otherwise. Each copy is 2 * stride samples, so each target must hold
     * two full rows.
     */
    private static void copyLumaBorder(short[] dst, int dstOffs[],
                                       short[][] src, int[] srcOffs,
                                       int[] strides, int uvShift) {
        int mbw = strides[0];

        /* Back up the last two luma rows */
        System.arraycopy(src[0], srcOffs[0] + mbw * 6,
                dst, dstOffs[0], 2 * mbw);

        if (uvShift != 0) {
            /* Chroma planes present */
            int row = (uvShift == 1) ? 2 : 6;
            mbw = strides[1];

            /* Copy chroma */
            System.arraycopy(src[1], srcOffs[1] + mbw * row,
                    dst, dstOffs[1], 2 * mbw);
            System.arraycopy(src[2], srcOffs[2] + mbw * row,
                    dst, dstOffs[2], 2 * mbw);
        }
    }

    /**
     * Copies the two columns just left of mbCol for 8 luma rows, two samples per row. For chroma
     * it does the same for planes 1 and 2 at dstOffs + 16 and + 32, halving mbCol unless uvShift
     * is 3 and halving the row count when uvShift is 1. With mbCol 0 this gathers the block's left
     * neighbours; with 8 it gathers the block's own last two columns.
     */
    private static void predictBorders(short[] dst, int dstOffs,
                                       short[][] src, int[] srcOffs, int[] strides,
                                       int mbCol, int uvShift, int planeMask) {

        /* Two luma samples left of mbCol for each row */
        if ((planeMask & 1) != 0) {
            int stride = strides[0];
            int o = srcOffs[0];
            for (int i = 0; i < 8; i++, o += stride) {
                System.arraycopy(src[0], o + mbCol - 2, dst, dstOffs + 2 * i, 2);
            }
        }

        if (uvShift != 0 && (planeMask & 2) != 0) {
            int verticalRshift = (uvShift == 1) ? 1 : 0;
            int horizontalRshift = (uvShift != 3) ? 1 : 0;
            int stride1 = strides[1];
            int o1 = srcOffs[1];
            int o2 = srcOffs[2];
            mbCol = mbCol >> horizontalRshift;
            for (int i = 0; i < 8 >> verticalRshift; i++, o1 += stride1, o2 += stride1) {
                System.arraycopy(src[1], o1 + mbCol - 2, dst, dstOffs + 16 + 2 * i, 2);
                System.arraycopy(src[2], o2 + mbCol - 2, dst, dstOffs + 32 + 2 * i, 2);
            }
        }

    }

    /**
     * Scales a primary strength by the direction score. A score of 0 gives 0, and a score below 64
     * gives multiplier 4. Larger scores add IntMath.floorLog2 of score >>> 6, capped at 12. For
     * example, factor 8 and score 50 give (8 * 4 + 8) >> 4 = 2. At the cap the multiplier is 16,
     * which returns factor.
     */
    private static int scaleCoeff(int factor, int shift) {
        if (shift == 0) {
            return 0;
        }

        shift = shift >>> 6;
        if (shift != 0) {
            shift = IntMath.min(IntMath.floorLog2(shift), 12);
        }

        return (factor * (4 + shift) + 8) >> 4;
    }

    /**
     * planes holds the band's starting offset in each plane. Rows count 4-sample units and advance
     * by 2, one 8-row strip each.
     */
    static void reconstructMacroblock(Decoder.DecoderState state, int[] planes, int mby, int rowStart, int rowEnd,
                                      boolean hasCoeffs, int eobs) {

        Decoder.FrameHeader hdr = state.frame;
        // Extra bits above 8, used to scale strengths and damping; 0 whenever pixelMax is 255.
        int bpps = hdr.pixelMax == 255 ? 0 : hdr.picture.bitDepth - 8;
        Decoder.PredictorFunctions funcs = hdr.functions;

        /* 4: rows above available, 8: rows below available */
        int edges = 8 | (rowStart > 0 ? 4 : 0);

        int[] srcOffs = {planes[0], planes[1], planes[2]};
        int blockSize = 16;
        int sbCols = hdr.superblockCols << 1;
        int damping = hdr.header.filter.damping + bpps;
        int uvShift = hdr.picture.layout;
        // uvShift 1, 2 and 3 select blendOps 2, 1 and 0, that is 4x4, 4x8 and 8x8, matching the
        // chroma sizes given by rshift0 and rshift.
        int chromaFunc = 3 - uvShift;
        int rshift0 = (uvShift == 1) ? 1 : 0;
        int rshift = (uvShift != 3) ? 1 : 0;
        int[] chromaModes = SUB_MODE_TABLE[(uvShift == 2) ? 1 : 0];

        int mbw = hdr.picture.strides[0];
        int mbh = hdr.picture.strides[1];
        short[][] src = {hdr.picture.planes[0], hdr.picture.planes[1], hdr.picture.planes[2]};
        short[] dst = hdr.topBackup;
        // Two 48-sample halves, each with luma left columns at 0 and chroma at 16 and 32.
        short[] holdbuf = new short[96];
        int[] variance = new int[1];
        int[] ps = new int[3];
        int[] rs = new int[3];
        int[] tempoffs = new int[3];

        /* Selects which half of holdbuf holds the current left columns */
        int blockIdx = 0;

        int row = rowStart;
        while (row < rowEnd) {
            int fbanks = state.topToggle;
            // Picks this strip's pair of 16-bit activity words, 0..15 from row mod 32.
            int baseIdx = (row & 0x1e) >> 1;
            // Last strip: nothing lies below, so no backup is saved and the bottom side is marked
            // missing.
            if (row + 2 >= hdr.blockRows) {
                edges &= ~8;
            }

            // The backup goes to the bank the next strip reads (fbanks ^ 1) and happens before
            // this strip is filtered, so the next strip sees these rows unfiltered.
            if ((edges & 8) != 0) {
                /*
                 * Back up the bottom lines for the next row.
                 */
                tempoffs[0] = hdr.topBackupOffsets[fbanks ^ 1][0];
                tempoffs[1] = hdr.topBackupOffsets[fbanks ^ 1][1];
                tempoffs[2] = hdr.topBackupOffsets[fbanks ^ 1][2];
                copyLumaBorder(dst, tempoffs, src, srcOffs, hdr.picture.strides, uvShift);
            }
            ps[0] = srcOffs[0];
            ps[1] = srcOffs[1];
            ps[2] = srcOffs[2];
            // Each strip starts with no left neighbour; the right flag stays set until the frame
            // border clears it.
            int colEdges = edges & ~FLAG_LEFT_EDGE | FLAG_RIGHT_EDGE;

            int nzMaskPrev = 0;
            int i = 0;
            int lastSkipped = 1;
            while (i < sbCols) {
                int mbcol = i >> 1;
                // Quadrant 0..3 of the filterBlocks entry: bit 1 comes from row bit 16, bit 0 from
                // an odd i.
                int nzMask = ((row & 0x10) >> 3) + (i & 1);

                FilterInfo.Block buffers = hdr.filterBlocks[mby + mbcol];

                byte preset = buffers.presetIndices[nzMask];

                if (preset != -1 && (hdr.header.filter.lumaStrengths[preset] != 0
                        || hdr.header.filter.chromaStrengths[preset] != 0)) {
                    // 32 activity bits for this strip, low word from the even entry. Each 8-wide
                    // block tests the bit pair at j mod 32.
                    int nz = (buffers.activeMasks[baseIdx * 2 + 1] & 0xffff) << 16
                            | buffers.activeMasks[baseIdx * 2] & 0xffff;

                    int lumaStrength = hdr.header.filter.lumaStrengths[preset];
                    int chromaStrength = hdr.header.filter.chromaStrengths[preset];

                    int planeMask = (lumaStrength != 0 ? 1 : 0) + ((chromaStrength != 0 ? 1 : 0) << 1);

                    // Upper bits give the primary strength; the low 2 bits give the secondary,
                    // with 3 meaning 4. Both are shifted by bpps, so 13 at bpps 2 gives primary 12
                    // and secondary 4.
                    int lumaPri = lumaStrength >> 2 << bpps;
                    int lumaSec = lumaStrength & 3;
                    lumaSec = lumaSec + (lumaSec == 3 ? 1 : 0) << bpps;

                    int chromaPri = chromaStrength >> 2 << bpps;
                    int chromaSec = chromaStrength & 3;
                    chromaSec = chromaSec + (chromaSec == 3 ? 1 : 0) << bpps;

                    rs[0] = ps[0];
                    rs[1] = ps[1];
                    rs[2] = ps[2];
                    int j = i * 16;

                    while (j < IntMath.min((i + 1) * 16, hdr.blockCols)) {
                        /* No right edge at the frame border */
                        if (j + 2 >= hdr.blockCols) {
                            colEdges &= ~FLAG_RIGHT_EDGE;
                        }

                        /* Skip blocks that are not active */
                        if ((nz & 3 << (j & 0x1e)) == 0) {
                            lastSkipped = 1;
                        } else {
                            // After a skipped block, left columns are loaded for every filtered
                            // plane. Otherwise only planes missing from the previous block's
                            // planeMask are loaded, since that block already saved the rest.
                            int cm2 = lastSkipped != 0 ? planeMask : (nzMaskPrev ^ planeMask) & planeMask;
                            nzMaskPrev = planeMask;

                            if (cm2 != 0 && (colEdges & FLAG_LEFT_EDGE) != 0) {
                                predictBorders(holdbuf, blockIdx * 48, src, rs, hdr.picture.strides, 0, uvShift, cm2);
                            }

                            // Saves this block's last two columns into the other half before
                            // filtering changes them; toggling blockIdx below makes them the next
                            // block's left columns.
                            if ((colEdges & FLAG_RIGHT_EDGE) != 0) {
                                predictBorders(holdbuf, (blockIdx ^ 1) * 48, src, rs, hdr.picture.strides, 8,
                                        uvShift, planeMask);
                            }

                            int mode = 0;
                            if (lumaPri != 0 || chromaPri != 0) {
                                // mode and variance are refreshed only when a primary strength is
                                // set; otherwise mode stays 0.
                                mode = funcs.ops.intraOp.apply(src[0], rs[0], mbw, variance, hdr.pixelMax);
                            }
                            // j counts 4-sample units, so j * 4 is the luma column in the backup
                            // rows.
                            int topOff = hdr.topBackupOffsets[fbanks][0] + j * 4;
                            int bottomOff = rs[0] + 8 * mbw;

                            if (lumaPri != 0) {
                                int adjustedPri = scaleCoeff(lumaPri, variance[0]);
                                if (adjustedPri != 0 || lumaSec != 0) {
                                    funcs.ops.blendOps[0].apply(src[0], rs[0], mbw, holdbuf, blockIdx * 48,
                                            dst, topOff, src[0], bottomOff,
                                            adjustedPri, lumaSec, mode, damping,
                                            colEdges, hdr.pixelMax);
                                }
                            } else if (lumaSec != 0) {
                                funcs.ops.blendOps[0].apply(src[0], rs[0], mbw, holdbuf, blockIdx * 48,
                                        dst, topOff, src[0], bottomOff,
                                        0, lumaSec, 0, damping,
                                        colEdges, hdr.pixelMax);
                            }

                            if (chromaStrength != 0) {
                                // Chroma takes the luma direction through chromaModes and uses
                                // damping one lower.
                                int chromaMode = chromaPri != 0 ? chromaModes[mode] : 0;

                                for (int pl = 1; pl <= 2; pl++) {
                                    int chromaTop = hdr.topBackupOffsets[fbanks][pl] + (j * 4 >> rshift);
                                    int chromaBottom = rs[pl] + (8 >> rshift0) * mbh;
                                    funcs.ops.blendOps[chromaFunc].apply(src[pl], rs[pl], mbh, holdbuf,
                                            blockIdx * 48 + pl * 16,
                                            dst, chromaTop, src[pl], chromaBottom,
                                            chromaPri, chromaSec, chromaMode, damping - 1,
                                            colEdges, hdr.pixelMax);
                                }
                            }
                            blockIdx ^= 1;
                            lastSkipped = 0;
                        }
                        // Offsets advance 8 luma samples and 8 or 4 chroma samples per step,
                        // including skipped blocks.
                        rs[0] += 8;
                        rs[1] += 8 >> rshift;
                        rs[2] += 8 >> rshift;
                        j += 2;
                        colEdges |= FLAG_LEFT_EDGE;
                    }
                } else {
                    lastSkipped = 1;
                }
                ps[0] += 64;
                ps[1] += 64 >> rshift;
                ps[2] += 64 >> rshift;
                i++;
                colEdges |= FLAG_LEFT_EDGE;
            }
            srcOffs[0] += 8 * mbw;
            srcOffs[1] += 8 * mbh >> rshift0;
            srcOffs[2] += 8 * mbh >> rshift0;
            // Flips banks, so the rows just backed up become the next strip's top rows.
            state.topToggle ^= 1;
            row += 2;
            // Later strips have rows above; the bottom flag carries over from this strip.
            edges = colEdges | 4;
        }

    }
}
