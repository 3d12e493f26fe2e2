/*
 * Stateless helpers that reduce quantized coefficients to context values: padCoefRows copies
 * clipped magnitudes into a padded byte buffer, fillCtxByScan walks a scan order and stores one
 * context per position via contextFromNeighbors, and sumScanMagnitude and splitLevel reduce
 * magnitudes to small classes.
 */
package com.daldevo.it.codec;

import java.util.Arrays;

/**
 * 系数上下文相关的辅助方法。
 */
public final class CoefUtil {

    private CoefUtil() {
    }

    private static final byte BIT_LEN_TABLE[] = {
            0, 1, 2, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5,
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6
    };

    private static final byte CLASS_TABLE[] = {
            6, 7, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 10, 10, 11
    };

    public static final int BUCKET_LIMITS[][] = {{17, 13}, {16, 10}};

    /**
     * 把幅值映射到分组号，并在 rng[0] 中返回组内余量。
     *
     * @param level  幅值
     * @param rng    输出，[0] 为 level 减去该组起点
     * @return 分组号 0..11
     */
    public static int splitLevel(int level, int[] rng) {
        int tier;
        // Levels 0..32 use the direct table, so level 10 gives tier 5; level 100 gives index (99
        // >> 5) = 3 and tier 8, and the cap at 16 puts every level from 513 up in tier 11.
        if (level < 33) {
            tier = BIT_LEN_TABLE[level];
        } else {
            int raw = Math.min((level - 1) >> 5, 16);
            tier = CLASS_TABLE[raw];
        }
        rng[0] = level - EntropyUtil.BUCKET_BASES[tier];
        return tier;
    }

    /**
     * 扫描末位按位置分段得出上下文，其它位置由邻域幅值求得。
     */
    static int contextFromNeighbors(byte[] neighborhood, int objAddress, int blockOff, int width,
                                    int height, int eobStart, boolean eOB, int offset, int txtCtx) {
        if (eOB) {
            if (eobStart == 0) {
                return 0;
            }
            // With (height << width) equal to 64, a last position at scan index 8 gives 1, index
            // 16 gives 2, and index 17 or more gives 3.
            if (eobStart <= ((height << width) / 8)) {
                return 1;
            } else {
                if (eobStart <= ((height << width) / 4)) {
                    return 2;
                } else {
                    return 3;
                }
            }
        } else {
            // Other positions sum neighbor magnitudes starting at the neighbor offset of blockOff
            // added to objAddress.
            int nbs = EntropyUtil.neighborOffset(blockOff, width) + objAddress;
            int nbl = EntropyUtil.sumNeighbors(neighborhood, nbs, width, txtCtx);
            return EntropyUtil.neighborContext(nbl, blockOff, width, offset, txtCtx);
        }
    }

    /**
     * 把系数绝对值（截到 127）逐行写入 bj，每行后补 4 个 0，并清零其后的填充区。
     */
    public static void padCoefRows(int[] q, int codChroOff, int uvRepStrt, int outRepEnd,
                                   byte[] bj, int sh_width) {
        // Rows sit dstOff = outRepEnd + 4 bytes apart; the zeroed range begins right after the
        // uvRepStrt rows and covers four more such rows plus 16 bytes.
        int dstOff = outRepEnd + 4;
        Arrays.fill(bj, sh_width + dstOff * uvRepStrt,
                sh_width + dstOff * uvRepStrt + (4 * dstOff + 16), (byte) 0);
        for (int row = 0; row < uvRepStrt; row++) {
            for (int col = 0; col < outRepEnd; col++) {
                // sh_width is the write cursor; clipping to 127 keeps each magnitude within a
                // signed byte.
                bj[sh_width++] = (byte) MathUtil.clamp(Math.abs(q[codChroOff + row * outRepEnd + col]),
                        0, 127);
            }
            for (int col = 0; col < 4; col++) {
                bj[sh_width++] = 0;
            }
        }
    }

    public static void fillCtxByScan(byte[] bj, int codChroOff, short[] prmOff, int txtRepEnd, int txtCtx,
                                     int pos2dOperand, byte[] nqp) {
        int width = EntropyUtil.widthShift(txtCtx);
        int height = EntropyUtil.heightShift(txtCtx);
        for (int si = 0; si < txtRepEnd; si++) {
            short sc = prmOff[si];
            // Positions are filled in scan order, and only the final scan index is passed as the
            // end-of-block case.
            nqp[sc] = (byte) contextFromNeighbors(bj, codChroOff, sc, width, height, si,
                    si == txtRepEnd - 1, txtCtx, pos2dOperand);
        }
    }

    /**
     * 按扫描顺序累加幅值（超过 7 即停），再结合 DC 系数求上下文。
     */
    public static int sumScanMagnitude(int[] q, int codChroOff, ScanTables.TablePair td, int outRepEnd) {
        short[] prmOff = td.primary;
        if (outRepEnd == 0) {
            return 0;
        }
        int ttl = 0;
        for (int si = 0; si < outRepEnd; si++) {
            ttl += Math.abs(q[codChroOff + prmOff[si]]);
            // Summing stops once the total passes 7, because it is capped at 7 afterwards anyway.
            if (ttl > 7) {
                break;
            }
        }
        ttl = Math.min(7, ttl);
        ttl = EntropyUtil.quantizeSum(ttl, q[codChroOff]);
        return ttl & 0xFF;
    }
}
