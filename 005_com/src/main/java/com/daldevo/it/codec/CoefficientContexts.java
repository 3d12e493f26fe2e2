/*
 * Runs a backward pass over one transform block's quantized coefficients in scan order, estimating
 * bit rates from cost tables built from the current CDFs. scoreCandidate first prices the last
 * coefficient. It then calls updateEob for earlier positions while at most two nonzero
 * coefficients lie behind the end, and may drop the whole block. It finishes the rest with
 * updateSimple and the DC position with updateGeneral. All of these share the levels map and the
 * nonZero list, and they change qcoeffs and dqcoeffs in place. prepare must run before
 * scoreCandidate, and commit must run before typeCost reads typeCosts.
 */
package com.daldevo.it.codec;

/**
 * Rate-distortion optimization of the quantized coefficients of a transform block, for the AV1
 * encoder ({@link Av1Encoder}) at speed 2 and above: each coefficient from the end of the block
 * back may be lowered by one, or the block may end before it, or be dropped as all zero, when the
 * rate saved (estimated from the current CDFs) outweighs the distortion added. A Java port of
 * libaom 3.6.0's av1_optimize_txb (txb_rdopt.c, txb_rdopt_utils.h; Copyright (c) 2021, Alliance
 * for Open Media, BSD 2 Clause License and Alliance for Open Media Patent License 1.0), without
 * quantizer matrices and at sharpness 0.
 *
 * <p>The rate tables are rebuilt from the CDF table ({@link PartitionHelper#cdfs}) before each
 * superblock: {@link #prepare} the coefficient symbol costs, {@link #commit} the transform type
 * costs.
 */
final class CoefficientContexts {

    /** Coefficient symbol costs by transform size category and plane type. */
    final SymbolCounts[][] tableA = new SymbolCounts[5][2];
    /** End-of-block class costs by coefficient count class (16 .. 1024) and plane type. */
    final PartitionCounts[][] tableB = new PartitionCounts[7][2];

    /**
     * CDF copies by context, which prepare and commit refill; the constructor presets a few slots
     * with NO_CDF that neither method overwrites.
     */
    private final BlockBuffers buffers = new BlockBuffers();
    /**
     * Transform type costs, filled only by commit and read only by typeCost.
     */
    private final EntropyCounts typeCosts = new EntropyCounts();
    /** The Lagrange multiplier of the frame, before the per-plane weight. */
    private final long rdmult;
    /**
     * Scales the multiplier by 4^(bitDepth-8) in scoreCandidate; at 10 bits the weight is shifted
     * left by 4, a factor of 16.
     */
    private final int bitDepth;
    /**
     * Padded map of absolute levels, read column by column with stride (1 << bhl) + PAD. It is
     * shared by every call, and scoreCandidate clears it first.
     */
    private final byte[] levels = new byte[(32 + EntropyUtil.PAD) * (32 + EntropyUtil.PAD) + 16];
    /**
     * Scan positions of the coefficients kept nonzero behind the current end. The end search stops
     * once there are three, so three slots suffice.
     */
    private final int[] nonZero = new int[3];

    /** A CDF of one symbol that never occurs: the inter transform sets an intra frame cannot use. */
    private static final int[] NO_CDF = {0};

    /**
     * rdmult is computed once here from qIndex; a different quantizer index needs a new instance.
     */
    CoefficientContexts(int qIndex, int bitDepth) {
        this.bitDepth = bitDepth;
        // One symbol cost table per transform size category (5) and plane type (luma 0, chroma 1).
        for (int t = 0; t < 5; t++) {
            for (int c = 0; c < 2; c++) {
                tableA[t][c] = new SymbolCounts();
            }
        }
        for (int t = 0; t < 7; t++) {
            for (int c = 0; c < 2; c++) {
                tableB[t][c] = new PartitionCounts();
            }
        }
        // A key frame: no layer or boost adjustment.
        rdmult = BitrateFormulas.computeRate(qIndex, bitDepth, BitrateFormulas.MODE_ZERO, 0, 0, 0, false, false, 0);
        buffers.segmentContext[1][0] = NO_CDF;
        buffers.segmentContext[1][1] = NO_CDF;
        buffers.segmentContext[2][2] = NO_CDF;
        for (int t = 0; t < 5; t++) {
            for (int c = 0; c < 2; c++) {
                // dav1d codes 41 base contexts; the 42nd of the cost table is never used.
                buffers.levelContext[t][c][41] = NO_CDF;
            }
        }
    }

    /** Copies the {@code symbols}-symbol CDF at {@code table[off]} into {@code into}, ended by 0. */
    private static int[] cdf(int[] into, int[] table, int off, int symbols) {
        // Reuses the earlier array so that repeated prepare calls do not allocate; the first call
        // allocates symbols entries.
        int[] out = into != null ? into : new int[symbols];
        // Copies symbols - 1 values and writes 0 as the last entry; with symbols 5, four values
        // are copied.
        System.arraycopy(table, off, out, 0, symbols - 1);
        out[symbols - 1] = 0;
        return out;
    }

    /** Rebuilds the coefficient symbol costs from the CDF table. */
    void prepare(int[] cdfs) {
        BlockBuffers b = buffers;
        for (int c = 0; c < 2; c++) {
            for (int u = 0; u < 2; u++) {
                // End-of-block class CDFs grow by one symbol per doubling of the coefficient
                // count: 5 symbols at 16 up to 11 at 1024.
                b.txContextD[c][u] = cdf(b.txContextD[c][u], cdfs, OffsetTable.eobPt16Ctx(c, u), 5);
                b.txContextE[c][u] = cdf(b.txContextE[c][u], cdfs, OffsetTable.eobPt32Ctx(c, u), 6);
                b.txContextF[c][u] = cdf(b.txContextF[c][u], cdfs, OffsetTable.eobPt64Ctx(c, u), 7);
                b.txContextG[c][u] = cdf(b.txContextG[c][u], cdfs, OffsetTable.eobPt128Ctx(c, u), 8);
                b.txContextH[c][u] = cdf(b.txContextH[c][u], cdfs, OffsetTable.eobPt256Ctx(c, u), 9);
                // The largest sizes have no one-dimensional transforms: one CDF serves both.
                b.txContextI[c][u] = cdf(b.txContextI[c][u], cdfs, OffsetTable.eobPt512Ctx(c), 10);
                b.txContextJ[c][u] = cdf(b.txContextJ[c][u], cdfs, OffsetTable.eobPt1024Ctx(c), 11);
            }
            for (int j = 0; j < 3; j++) {
                // DC sign CDFs: three contexts per plane type.
                b.refContext[c][j] = cdf(b.refContext[c][j], cdfs, OffsetTable.dcSignCtx(c, j), 2);
            }
        }
        for (int t = 0; t < 5; t++) {
            for (int j = 0; j < 13; j++) {
                // Thirteen all-zero contexts per size category, which do not depend on plane type.
                b.coefBase[t][j] = cdf(b.coefBase[t][j], cdfs, OffsetTable.allZeroCtx(t, j), 2);
            }
            for (int c = 0; c < 2; c++) {
                for (int j = 0; j < 4; j++) {
                    b.eobContext[t][c][j] = cdf(b.eobContext[t][c][j], cdfs, OffsetTable.coeffBaseEobCtx(t, c, j), 3);
                }
                for (int j = 0; j < 41; j++) {
                    b.levelContext[t][c][j] = cdf(b.levelContext[t][c][j], cdfs, OffsetTable.coeffBaseCtx(t, c, j), 4);
                }
                for (int j = 0; j < 9; j++) {
                    // The nine CDFs are read from contexts j + 2 of the table, not from j.
                    b.dcContext[t][c][j] = cdf(b.dcContext[t][c][j], cdfs, OffsetTable.eobExtraCtx(t, c, j + 2), 2);
                }
                // Only the first four size categories get level range CDFs; category 4 keeps
                // whatever it held before.
                if (t < 4) {
                    for (int j = 0; j < 21; j++) {
                        b.levelContextHalf[t][c][j] = cdf(b.levelContextHalf[t][c][j], cdfs,
                                OffsetTable.coeffBrCtx(t, c, j), 4);
                    }
                }
            }
        }
        // Converts every copied CDF into the costs of tableA and tableB, so it must come after all
        // the copies above.
        BitrateFormulas.copyContextTables(this, b, 2);
    }

    /** Rebuilds the transform type costs from the CDF table. */
    void commit(int[] cdfs) {
        BlockBuffers b = buffers;
        // Thirteen intra modes: set 1 has 7 transform types and 2 contexts, set 2 has 5 types and
        // 3 contexts.
        for (int mode = 0; mode < 13; mode++) {
            for (int i = 0; i < 2; i++) {
                b.paletteContext[1][i][mode] = cdf(b.paletteContext[1][i][mode], cdfs,
                        OffsetTable.intraTxType1Ctx(i, mode), 7);
            }
            for (int i = 0; i < 3; i++) {
                b.paletteContext[2][i][mode] = cdf(b.paletteContext[2][i][mode], cdfs,
                        OffsetTable.intraTxTypeCtx(i, mode), 5);
            }
        }
        for (int i = 0; i < 4; i++) {
            b.segmentContext[3][i] = cdf(b.segmentContext[3][i], cdfs, OffsetTable.interTxTypeCtx(i), 2);
        }
        // The only place typeCosts changes; until commit runs, typeCost reads empty costs.
        BitrateFormulas.copyCoefficients(typeCosts, b);
    }

    /** 0 two-dimensional, 1 horizontal (H_*), 2 vertical (V_*). */
    private static int txClass(int txType) {
        // Types 0..9 are two-dimensional. From 10 up, even types give 2 and odd types give 1, so
        // 10 gives 2 and 11 gives 1.
        return txType < 10 ? 0 : (txType & 1) == 0 ? 2 : 1;
    }

    private long rdCost(long mult, long rate, long dist) {
        return BitrateFormulas.combineEnergy(rate, mult, dist);
    }

    private static long dist(int tcoeff, int dqcoeff, int shift) {
        // The shift scales the error of large transforms, and long keeps the square from
        // overflowing; tcoeff 100, dqcoeff 96 and shift 1 give diff 8 and 64.
        long diff = (long) (tcoeff - dqcoeff) << shift;
        return diff * diff;
    }

    /** The cost of the end of block at {@code eob} coefficients. */
    private int eobCost(int eob, PartitionCounts eobCosts, SymbolCounts costs, int txClass) {
        int[] extra = new int[1];
        // splitLevel returns the end-of-block class and writes the offset inside the class into
        // extra[0].
        int eobPt = CoefUtil.splitLevel(eob, extra);
        // Class costs are split only by two-dimensional versus one-dimensional class, and classes
        // start at 1, hence eobPt - 1.
        int cost = eobCosts.partitionCounts[txClass == 0 ? 0 : 1][eobPt - 1];
        // Class k carries k - 2 offset bits. The top one is priced from compoundCounts[eobPt - 3]
        // and the others at a flat rate; for class 5 there are three bits, bit 2 of extra is
        // priced adaptively and two bits are flat.
        int offsetBits = Math.max(eobPt - 2, 0);
        if (offsetBits > 0) {
            int bit = (extra[0] & (1 << (offsetBits - 1))) != 0 ? 1 : 0;
            cost += costs.compoundCounts[eobPt - 3][bit];
            if (offsetBits > 1) {
                cost += RangeMath.scaleToQ9(offsetBits - 1);
            }
        }
        return cost;
    }

    private static int golombCost(int absLevel) {
        // Levels from 15 up add an Exp-Golomb code of r = level - 14 with 2 * length - 1 bits.
        // Level 20 gives r 6, length 3 and 5 bits.
        if (absLevel >= 15) {
            int r = absLevel - 14;
            int length = 32 - Integer.numberOfLeadingZeros(r);
            return RangeMath.scaleToQ9(2 * length - 1);
        }
        return 0;
    }

    private static int rangeCost(int absLevel, int[] lps) {
        // Levels 3..14 each have their own entry; 15 and above share entry 12 and add the Golomb
        // bits.
        return lps[Math.min(absLevel - 3, 12)] + golombCost(absLevel);
    }

    /** The context of the level range above 2 of coefficient {@code ci}. */
    private int rangeCtx(int ci, int bhl, int txClass) {
        // The low bhl bits of ci give the row and the rest the column. With bhl 3 and ci 10, row
        // is 2 and column is 1.
        int row = ci & ((1 << bhl) - 1);
        int col = ci >> bhl;
        int stride = (1 << bhl) + EntropyUtil.PAD;
        int pos = col * stride + row;
        // Adds the levels one step further in each direction; the class then chooses a third
        // neighbour along its direction, or the diagonal for two-dimensional blocks.
        int mag = (levels[pos + 1] & 0xFF) + (levels[pos + stride] & 0xFF);
        boolean near;
        switch (txClass) {
            case 0 -> {
                mag += levels[pos + stride + 1] & 0xFF;
                near = row < 2 && col < 2;
            }
            case 1 -> {
                mag += levels[pos + 2 * stride] & 0xFF;
                near = col == 0;
            }
            default -> {
                mag += levels[pos + 2] & 0xFF;
                near = row == 0;
            }
        }
        // Halves the sum, rounding up, and caps it at 6: a sum of 9 gives 5.
        mag = Math.min((mag + 1) >> 1, 6);
        if (ci == 0) {
            return mag;
        }
        // Three bands of 7 contexts: 0..6 for DC, 7..13 near the origin or start of the line, and
        // 14..20 elsewhere.
        return near ? mag + 7 : mag + 14;
    }

    /** The range context of the last coefficient. */
    private static int rangeCtxEob(int ci, int bhl, int txClass) {
        int row = ci & ((1 << bhl) - 1);
        int col = ci >> bhl;
        // The last coefficient has no coded neighbours after it, so only the band is used, with
        // magnitude 0.
        if (ci == 0) {
            return 0;
        }
        if (txClass == 0 && row < 2 && col < 2 || txClass == 1 && col == 0 || txClass == 2 && row == 0) {
            return 7;
        }
        return 14;
    }

    /** The cost of coefficient {@code ci} at {@code absLevel} as the last one of the block. */
    private int coeffCostEob(int ci, int absLevel, int sign, int ctx, int dcSignCtx, SymbolCounts costs, int bhl,
            int txClass) {
        // At the end of block a zero level is not coded, so the end-of-block base table is indexed
        // by min(level, 3) - 1.
        int cost = costs.uvModeCounts[ctx][Math.min(absLevel, 3) - 1];
        if (absLevel != 0) {
            // Only DC prices its sign by context; every other sign costs one flat bit.
            cost += ci == 0 ? costs.refCounts[dcSignCtx][sign] : RangeMath.scaleToQ9(1);
            if (absLevel > 2) {
                cost += rangeCost(absLevel, costs.coefCounts[rangeCtxEob(ci, bhl, txClass)]);
            }
        }
        return cost;
    }

    /** The cost of coefficient {@code ci} at {@code absLevel}. */
    private int coeffCost(boolean last, int ci, int absLevel, int sign, int ctx, int dcSignCtx, SymbolCounts costs,
            int bhl, int txClass) {
        // The last flag chooses between the end-of-block table and the ordinary base table, which
        // also prices level 0.
        int cost = last ? costs.uvModeCounts[ctx][Math.min(absLevel, 3) - 1] : costs.mvCounts[ctx][Math.min(absLevel, 3)];
        if (absLevel != 0) {
            cost += ci == 0 ? costs.refCounts[dcSignCtx][sign] : RangeMath.scaleToQ9(1);
            if (absLevel > 2) {
                int ctxBr = last ? rangeCtxEob(ci, bhl, txClass) : rangeCtx(ci, bhl, txClass);
                cost += rangeCost(absLevel, costs.coefCounts[ctxBr]);
            }
        }
        return cost;
    }

    private int lowerCtx(boolean last, int si, int ci, int bhl, int width, int txSize, int txClass) {
        return CoefUtil.contextFromNeighbors(levels, 0, ci, bhl, width, si, last, txSize, txClass);
    }

    /** The cost of the transform type, for luma. */
    private int typeCost(int plane, int txSize, int txType, int yMode, boolean filterIntra, int filterMode,
            boolean inter) {
        BlockSize sz = Tables.sizeInfo[txSize];
        // Chroma, depth above 3, and intra at depth 3 add no transform type cost.
        if (plane > 0 || sz.depth > 3 || sz.depth == 3 && !inter) {
            return 0;
        }
        if (inter) {
            return typeCosts.mapCounts[3][sz.treeIdx][txType];
        }
        // With filter intra, the filter mode is mapped through angleMap to the mode that indexes
        // the costs.
        int dir = filterIntra ? Tables.angleMap[filterMode] : yMode;
        return typeCosts.levelCounts[2][sz.treeIdx][dir][txType];
    }

    /**
     * Optimizes the quantized coefficients {@code qcoeffs} (and their reconstruction
     * {@code dqcoeffs}) of a block of {@code eob} coefficients in scan order against the
     * transform coefficients {@code coeffs}; returns the new end of block.
     */
    int scoreCandidate(int plane, int txSize, int txType, int skipCtx, int dcSignCtx, int yMode,
            boolean filterIntra, int filterMode, int[] coeffs, int[] qcoeffs, int[] dqcoeffs, short[] dequant,
            int eob, boolean inter) {
        // Type 16 uses the scan and class of type 0.
        int type = txType == 16 ? 0 : txType;
        short[] scan = ScanTables.findTable(txSize, type).primary;
        int samples = TxTables.TX_WIDTH[txSize] * TxTables.TX_HEIGHT[txSize];
        // 0 up to 256 samples, 1 up to 1024, 2 above: a 32x32 block gives 1 and a 64x64 block
        // gives 2.
        int shift = (samples > 256 ? 1 : 0) + (samples > 1024 ? 1 : 0);
        int planeType = plane > 0 ? 1 : 0;
        int txClass = txClass(type);
        int bhl = EntropyUtil.widthShift(txSize);
        int width = EntropyUtil.heightShift(txSize);
        int height = 1 << bhl;
        BlockSize sz = Tables.sizeInfo[txSize];
        SymbolCounts costs = tableA[sz.qLevel][planeType];
        // The end-of-block cost class is ctxX + ctxY, each capped at 3, giving 0..6 for the seven
        // rows of tableB.
        PartitionCounts eobCosts = tableB[Math.min(sz.ctxX, 3) + Math.min(sz.ctxY, 3)][planeType];
        // Weights the frame multiplier by block kind and plane type, scales it by 4^(bitDepth-8),
        // then divides by 4 with rounding.
        long mult = (rdmult * (CoefUtil.BUCKET_LIMITS[inter ? 1 : 0][planeType] << (2 * (bitDepth - 8))) + 2) >> 2;

        java.util.Arrays.fill(levels, (byte) 0);
        // With one coefficient the map stays all zero, because only the last coefficient is
        // priced.
        if (eob > 1) {
            CoefUtil.padCoefRows(qcoeffs, 0, width, height, levels, 0);
        }
        int nonSkipCost = costs.yModeCounts[skipCtx][0];
        int skipCost = costs.yModeCounts[skipCtx][1];
        // Accumulators live in one-element arrays so that the helpers can update them. Rate starts
        // with the current end-of-block cost.
        int[] accuRate = {eobCost(eob, eobCosts, costs, txClass)};
        long[] accuDist = {0};
        int si = eob - 1;
        int ci = scan[si];
        int qc = qcoeffs[ci];
        int absQc = Math.abs(qc);
        int[] end = {eob};
        int[] nzNum = {1};
        nonZero[0] = ci;
        // A last level of 2 or more may be lowered without moving the end; a smaller one is only
        // priced here.
        if (absQc >= 2) {
            updateGeneral(accuRate, accuDist, si, end[0], txSize, txClass, bhl, width, mult, shift, dcSignCtx, dequant,
                    scan, costs, coeffs, qcoeffs, dqcoeffs);
        } else {
            int ctx = lowerCtx(true, si, ci, bhl, width, txSize, txClass);
            accuRate[0] += coeffCostEob(ci, absQc, qc < 0 ? 1 : 0, ctx, dcSignCtx, costs, bhl, txClass);
            // Distortion is kept relative to zeroing each coefficient, so the sum measures the
            // block against an all-zero block.
            accuDist[0] += dist(coeffs[ci], dqcoeffs[ci], shift) - dist(coeffs[ci], 0, shift);
        }
        si--;
        // Moving the end earlier is tried only while at most two nonzero coefficients would be
        // cleared behind it.
        for (; si >= 0 && nzNum[0] <= 2; si--) {
            updateEob(accuRate, accuDist, end, nzNum, si, txSize, txClass, bhl, width, dcSignCtx, mult, shift, dequant,
                    scan, eobCosts, costs, coeffs, qcoeffs, dqcoeffs);
        }
        // All positions were reached with few nonzeros. Skipping costs only the skip flag at zero
        // relative distortion, and nonZero lists exactly the coefficients to clear.
        if (si == -1 && nzNum[0] <= 2) {
            // Dropping the whole block.
            long rd = rdCost(mult, accuRate[0] + nonSkipCost, accuDist[0]);
            long rdSkip = rdCost(mult, skipCost, 0);
            if (rdSkip < rd) {
                for (int i = 0; i < nzNum[0]; i++) {
                    qcoeffs[nonZero[i]] = 0;
                    dqcoeffs[nonZero[i]] = 0;
                }
                accuRate[0] = 0;
                end[0] = 0;
            }
        }
        // The remaining positions down to 1 use the cheaper updateSimple, which never moves the
        // end. If the first loop already reached -1, this loop and the DC step are skipped.
        for (; si >= 1; si--) {
            updateSimple(accuRate, si, txSize, txClass, bhl, mult, shift, dequant, scan, costs, coeffs, qcoeffs,
                    dqcoeffs);
        }
        if (si == 0) {
            // Distortion no longer decides anything, so the DC step writes its share into a
            // throwaway accumulator.
            long[] unused = {0};
            updateGeneral(accuRate, unused, si, end[0], txSize, txClass, bhl, width, mult, shift, dcSignCtx, dequant,
                    scan, costs, coeffs, qcoeffs, dqcoeffs);
        }
        // The rate with the transform type is libaom's result too; the caller needs the end only.
        if (end[0] != 0) {
            accuRate[0] += nonSkipCost + typeCost(plane, txSize, type, yMode, filterIntra, filterMode, inter);
        }
        return end[0];
    }

    private void updateGeneral(int[] accuRate, long[] accuDist, int si, int eob, int txSize, int txClass, int bhl,
            int width, long mult, int shift, int dcSignCtx, short[] dequant, short[] scan, SymbolCounts costs,
            int[] tcoeff, int[] qcoeff, int[] dqcoeff) {
        int ci = scan[si];
        // Entry 0 of dequant is the DC step and entry 1 the AC step.
        int dqv = dequant[ci != 0 ? 1 : 0];
        int qc = qcoeff[ci];
        boolean last = si == eob - 1;
        int ctx = lowerCtx(last, si, ci, bhl, width, txSize, txClass);
        // A zero coefficient is priced as its zero symbol and never changes.
        if (qc == 0) {
            accuRate[0] += costs.mvCounts[ctx][0];
            return;
        }
        int sign = qc < 0 ? 1 : 0;
        int absQc = Math.abs(qc);
        int tqc = tcoeff[ci];
        int dqc = dqcoeff[ci];
        long dist = dist(tqc, dqc, shift);
        long dist0 = dist(tqc, 0, shift);
        int rate = coeffCost(last, ci, absQc, sign, ctx, dcSignCtx, costs, bhl, txClass);
        long rd = rdCost(mult, rate, dist);
        int qcLow, dqcLow, absQcLow;
        long distLow;
        int rateLow;
        // Level 1 can only drop to zero, which costs the zero symbol and leaves the full
        // distortion dist0.
        if (absQc == 1) {
            absQcLow = 0;
            qcLow = 0;
            dqcLow = 0;
            distLow = dist0;
            rateLow = costs.mvCounts[ctx][0];
        } else {
            absQcLow = absQc - 1;
            qcLow = sign != 0 ? -absQcLow : absQcLow;
            // Rebuilds the lowered value as level times step, shifted down: level 3, step 40 and
            // shift 1 give 60.
            int absDqcLow = (absQcLow * dqv) >> shift;
            dqcLow = sign != 0 ? -absDqcLow : absDqcLow;
            distLow = dist(tqc, dqcLow, shift);
            rateLow = coeffCost(last, ci, absQcLow, sign, ctx, dcSignCtx, costs, bhl, txClass);
        }
        long rdLow = rdCost(mult, rateLow, distLow);
        if (rdLow < rd) {
            qcoeff[ci] = qcLow;
            dqcoeff[ci] = dqcLow;
            // Keeps the map current so that contexts of earlier scan positions see the new level;
            // the byte holds at most 127.
            levels[EntropyUtil.neighborOffset(ci, bhl)] = (byte) Math.min(absQcLow, 127);
            accuRate[0] += rateLow;
            accuDist[0] += distLow - dist0;
        } else {
            accuRate[0] += rate;
            accuDist[0] += dist - dist0;
        }
    }

    private void updateSimple(int[] accuRate, int si, int txSize, int txClass, int bhl, long mult, int shift,
            short[] dequant, short[] scan, SymbolCounts costs, int[] tcoeff, int[] qcoeff, int[] dqcoeff) {
        int ci = scan[si];
        int dqv = dequant[ci != 0 ? 1 : 0];
        int qc = qcoeff[ci];
        // Never the last coefficient, so the width argument is passed as 0 with last false.
        int ctx = CoefUtil.contextFromNeighbors(levels, 0, ci, bhl, 0, si, false, txSize, txClass);
        if (qc == 0) {
            accuRate[0] += costs.mvCounts[ctx][0];
            return;
        }
        int absQc = Math.abs(qc);
        int absTqc = Math.abs(tcoeff[ci]);
        int absDqc = Math.abs(dqcoeff[ci]);
        // The cost at the level and one below it.
        int rate = costs.mvCounts[ctx][Math.min(absQc, 3)];
        // diff is what lowering by one level saves. For levels up to 3 it comes from entry absQc +
        // 4 of the base table, and in the range part from lps[baseRange + 13].
        int diff = absQc <= 3 ? costs.mvCounts[ctx][absQc + 4] : 0;
        rate += RangeMath.scaleToQ9(1);
        if (absQc > 2) {
            int[] lps = costs.coefCounts[rangeCtx(ci, bhl, txClass)];
            int baseRange = Math.min(absQc - 3, 12);
            int golombBits = 0;
            if (absQc <= 15) {
                diff += lps[baseRange + 13];
            }
            if (absQc >= 15) {
                int r = absQc - 14;
                golombBits = golombCost(absQc);
                // The code grows by two bits where r reaches a power of two.
                diff += (r & (r - 1)) == 0 ? (r == 1 ? 512 : 1024) : 0;
            }
            rate += lps[baseRange] + golombBits;
        }
        int rateLow = rate - diff;
        // When the reconstruction is already below the true magnitude, lowering can only add
        // distortion, so the level is kept.
        if (absDqc < absTqc) {
            accuRate[0] += rate;
            return;
        }
        // Works on magnitudes, since lowering keeps the sign.
        long dist = dist(absTqc, absDqc, shift);
        long rd = rdCost(mult, rate, dist);
        int absQcLow = absQc - 1;
        int absDqcLow = (absQcLow * dqv) >> shift;
        long distLow = dist(absTqc, absDqcLow, shift);
        long rdLow = rdCost(mult, rateLow, distLow);
        if (rdLow < rd) {
            int sign = qc < 0 ? 1 : 0;
            qcoeff[ci] = sign != 0 ? -absQcLow : absQcLow;
            dqcoeff[ci] = sign != 0 ? -absDqcLow : absDqcLow;
            levels[EntropyUtil.neighborOffset(ci, bhl)] = (byte) Math.min(absQcLow, 127);
            accuRate[0] += rateLow;
        } else {
            accuRate[0] += rate;
        }
    }

    private void updateEob(int[] accuRate, long[] accuDist, int[] eob, int[] nzNum, int si, int txSize,
            int txClass, int bhl, int width, int dcSignCtx, long mult, int shift, short[] dequant, short[] scan,
            PartitionCounts eobCosts, SymbolCounts costs, int[] tcoeff, int[] qcoeff, int[] dqcoeff) {
        int ci = scan[si];
        int dqv = dequant[ci != 0 ? 1 : 0];
        int qc = qcoeff[ci];
        int ctx = lowerCtx(false, si, ci, bhl, width, txSize, txClass);
        if (qc == 0) {
            accuRate[0] += costs.mvCounts[ctx][0];
            return;
        }
        boolean lower = false;
        int absQc = Math.abs(qc);
        int tqc = tcoeff[ci];
        int dqc = dqcoeff[ci];
        int sign = qc < 0 ? 1 : 0;
        // Distortions are relative to zero, so adding them to accuDist gives the block's total
        // against an all-zero block.
        long dist0 = dist(tqc, 0, shift);
        long dist = dist(tqc, dqc, shift) - dist0;
        int rate = coeffCost(false, ci, absQc, sign, ctx, dcSignCtx, costs, bhl, txClass);
        long rd = rdCost(mult, accuRate[0] + rate, accuDist[0] + dist);
        int qcLow, dqcLow, absQcLow;
        long distLow, rdLow;
        int rateLow;
        if (absQc == 1) {
            absQcLow = 0;
            qcLow = 0;
            dqcLow = 0;
            // Dropping a level of 1 adds nothing relative to the zero baseline.
            distLow = 0;
            rateLow = costs.mvCounts[ctx][0];
            rdLow = rdCost(mult, accuRate[0] + rateLow, accuDist[0]);
        } else {
            absQcLow = absQc - 1;
            qcLow = sign != 0 ? -absQcLow : absQcLow;
            int absDqcLow = (absQcLow * dqv) >> shift;
            dqcLow = sign != 0 ? -absDqcLow : absDqcLow;
            distLow = dist(tqc, dqcLow, shift) - dist0;
            rateLow = coeffCost(false, ci, absQcLow, sign, ctx, dcSignCtx, costs, bhl, txClass);
            rdLow = rdCost(mult, accuRate[0] + rateLow, accuDist[0] + distLow);
        }
        // Ending the block at this coefficient instead.
        boolean lowerNewEob = false;
        // A new end right after this coefficient discards everything behind it. Its cost is this
        // coefficient's rate plus the new end-of-block cost, and its distortion is this
        // coefficient's alone.
        int newEob = si + 1;
        int ctxNewEob = lowerCtx(true, si, ci, bhl, width, txSize, txClass);
        int newEobCost = eobCost(newEob, eobCosts, costs, txClass);
        int rateCoeffEob = newEobCost + coeffCostEob(ci, absQc, sign, ctxNewEob, dcSignCtx, costs, bhl, txClass);
        long distNewEob = dist;
        long rdNewEob = rdCost(mult, rateCoeffEob, distNewEob);
        // The lowered level is tried as the new last coefficient only when it stays nonzero,
        // because the last coefficient must be nonzero.
        if (absQcLow > 0) {
            int rateCoeffEobLow = newEobCost
                    + coeffCostEob(ci, absQcLow, sign, ctxNewEob, dcSignCtx, costs, bhl, txClass);
            long rdNewEobLow = rdCost(mult, rateCoeffEobLow, distLow);
            if (rdNewEobLow < rdNewEob) {
                lowerNewEob = true;
                rdNewEob = rdNewEobLow;
                rateCoeffEob = rateCoeffEobLow;
                distNewEob = distLow;
            }
        }
        if (rdLow < rd) {
            lower = true;
            rd = rdLow;
            rate = rateLow;
            dist = distLow;
        }
        // The earlier end wins: the tracked coefficients are cleared from the arrays and the map,
        // the accumulators restart, and lowering follows that choice.
        if (rdNewEob < rd) {
            for (int i = 0; i < nzNum[0]; i++) {
                int lastCi = nonZero[i];
                levels[EntropyUtil.neighborOffset(lastCi, bhl)] = 0;
                qcoeff[lastCi] = 0;
                dqcoeff[lastCi] = 0;
            }
            eob[0] = newEob;
            nzNum[0] = 0;
            accuRate[0] = rateCoeffEob;
            accuDist[0] = distNewEob;
            lower = lowerNewEob;
        } else {
            accuRate[0] += rate;
            accuDist[0] += dist;
        }
        if (lower) {
            qcoeff[ci] = qcLow;
            dqcoeff[ci] = dqcLow;
            levels[EntropyUtil.neighborOffset(ci, bhl)] = (byte) Math.min(absQcLow, 127);
        }
        // A surviving nonzero is recorded so that a later earlier end can clear it; reaching three
        // stops the search loop.
        if (qcoeff[ci] != 0) {
            nonZero[nzNum[0]] = ci;
            nzNum[0]++;
        }
    }
}
