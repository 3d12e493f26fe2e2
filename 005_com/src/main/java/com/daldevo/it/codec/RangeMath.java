/*
 * Converts cumulative probabilities into cost values: buildProbTable takes the gap between
 * neighboring inverted entries, probFromRate normalizes each gap and looks it up in RECIP_TABLE,
 * and divideProb does the rounded division.
 */
package com.daldevo.it.codec;

/**
 * 概率相关的常量与代价计算。
 */
public final class RangeMath {

    /** 概率的位数。 */
    public static final int PROB_BITS = 15;
    public static final int PROB_ONE = 1 << PROB_BITS;
    public static final int PROB_SHIFT = 9;

    /** 相邻累积概率之差的下限。 */
    public static final int PROB_MIN_STEP = 4;

    /**
     * Holds 128 values, read at index ratio - 128 for ratios 128..255.
     */
    public static final int[] RECIP_TABLE = {
            512, 506, 501, 495, 489, 484, 478, 473, 467, 462, 456, 451, 446, 441, 435,
            430, 425, 420, 415, 410, 405, 400, 395, 390, 385, 380, 375, 371, 366, 361,
            356, 352, 347, 343, 338, 333, 329, 324, 320, 316, 311, 307, 302, 298, 294,
            289, 285, 281, 277, 273, 268, 264, 260, 256, 252, 248, 244, 240, 236, 232,
            228, 224, 220, 216, 212, 209, 205, 201, 197, 194, 190, 186, 182, 179, 175,
            171, 168, 164, 161, 157, 153, 150, 146, 143, 139, 136, 132, 129, 125, 122,
            119, 115, 112, 109, 105, 102, 99, 95, 92, 89, 86, 82, 79, 76, 73, 70, 66, 63,
            60, 57, 54, 51, 48, 45, 42, 38, 35, 32, 29, 26, 23, 20, 18, 15, 12, 9, 6, 3
    };

    private RangeMath() {
    }

    /**
     * 概率取反：PROB_ONE - prob。
     */
    public static int invertProb(int prob) {
        return PROB_ONE - prob;
    }

    /**
     * 乘以 512。
     */
    public static int scaleToQ9(int shift) {
        return shift << PROB_SHIFT;
    }

    /**
     * 计算 num * 256 / den（四舍五入，无符号），结果大于 255 时取 255，为 0 时取 1。
     */
    public static int divideProb(int num, int den) {
        int quotient = (int) ((Integer.toUnsignedLong(num) * 256
                + (Integer.toUnsignedLong(den) >>> 1)) / Integer.toUnsignedLong(den));
        // signMask has its low 8 bits set when quotient is from 256 up to 2^23 + 255, forcing 255,
        // and a zero quotient becomes 1; for num 16384 and den 32768 the quotient is 128.
        int signMask = (255 - quotient) >> 23;
        return (quotient | signMask | (quotient == 0 ? 1 : 0)) & 0xFF;
    }

    /**
     * 把概率差归一化后查表，换算成代价值。
     */
    public static int probFromRate(int rate) {
        int freq = MathUtil.clamp(rate, 1, 32767) & 0xFFFF;
        // If floorLog2 returns the highest set bit, normFreq lands in 16384..32767 and ratio in
        // 128..255; each shift step adds 512, and rate 16384 yields RECIP_TABLE[0] = 512.
        int shift = 14 - MathUtil.floorLog2(freq);
        int normFreq = freq << shift & 0xFFFF;
        int ratio = divideProb(normFreq, PROB_ONE);
        return RECIP_TABLE[ratio - 128] + scaleToQ9(shift);
    }

    /**
     * 按反向累积概率逐个符号计算代价，遇到值为 0 的项后结束。
     *
     * @param out       输出
     * @param probs     反向累积概率
     * @param offset    probs 起始索引
     * @param remap     out 的重映射，为 null 时按顺序写入
     */
    public static void buildProbTable(int[] out, int[] probs, int offset, int[] remap) {
        int prev = 0;
        int idx = 0;
        while (true) {
            int delta = (invertProb(probs[offset + idx]) - prev) & 0xFFFF;
            // Gaps are taken in 16 bits and raised to at least PROB_MIN_STEP, so repeated entries
            // still get a finite cost.
            int step = delta < PROB_MIN_STEP ? PROB_MIN_STEP : delta;
            prev = invertProb(probs[offset + idx]) & 0xFFFF;
            int target = remap != null ? remap[idx] : idx;
            out[target] = probFromRate(step);
            // The entry equal to 0 is still written before the loop ends, so probs must contain
            // one.
            if (probs[offset + idx] == invertProb(PROB_ONE)) {
                break;
            }
            idx++;
        }
    }
}
