/*
 * Holds the AV1 DC and AC step tables with clamped lookups, and four quantizer kernels that turn a
 * block of transform coefficients into signed levels in outA and matching rescaled values in outB.
 * Each kernel walks the coefficients in the order zigzag gives, uses the first element of each
 * two-element parameter array for the scan entry whose position is 0 and the second for every
 * other entry, and weights each coefficient by maskA (32 when there is no mask). Coefficients
 * whose weighted value stays inside the scaled limits are left at zero, and the rest go through
 * bias, scale and shift. Every kernel returns one past the scan position of its last non-zero
 * level, or 0 when none is left. The Low, Mid and High wrappers pass null masks and tiers 0, 1 and
 * 2, and no state is kept between calls because each kernel allocates its own small arrays.
 */
package com.daldevo.it.codec;

import java.util.Arrays;

/**
 * The AV1 quantizer step sizes (AV1 specification, section 7.12.2): the DC and AC step of each
 * quantizer index at 8, 10 and 12 bits, as dav1d 1.0.0's dequant_tables.c holds them
 * (Copyright (c) 2018, VideoLAN and dav1d authors; Copyright (c) 2018, Two Orioles, LLC;
 * BSD 2-Clause License).
 *
 * <p>The encoder's block coefficient quantizer kernels.
 *
 * <p>Each kernel has {@code Low}, {@code Mid} and {@code High} entry points that pass
 * {@code 0}, {@code 1} or {@code 2} as the final {@code tier} argument. The tier sets
 * the shifts applied to the limits, the biases and the outputs.
 *
 * <p>The naming convention is {@code quantize<Strategy><Tier>} where:
 * <ul>
 *   <li>{@code Trellis} — trims trailing coefficients with a dead-zone margin, clamps the
 *        biased magnitude and zeroes a lone ±1 coefficient that lies inside a wider margin;</li>
 *   <li>{@code Bounded} — like {@code Trellis} but without the clamp;</li>
 *   <li>{@code Greedy} — trims trailing coefficients without a margin, clamps the biased
 *        magnitude and has no zeroing pass;</li>
 *   <li>{@code Ordered} — first collects every coefficient outside the limits, then
 *        quantizes only those.</li>
 * </ul>
 *
 * <p>When no weight mask is supplied every coefficient uses a weight of {@code 32}.
 */
final class Quantizer {

    /** DC steps by bit depth (8, 10, 12) and quantizer index. */
    private static final short[][] DC = {
            {
                4, 8, 8, 9, 10, 11, 12, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 23, 24, 25,
                26, 26, 27, 28, 29, 30, 31, 32, 32, 33, 34, 35, 36, 37, 38, 38, 39, 40, 41, 42, 43,
                43, 44, 45, 46, 47, 48, 48, 49, 50, 51, 52, 53, 53, 54, 55, 56, 57, 57, 58, 59, 60,
                61, 62, 62, 63, 64, 65, 66, 66, 67, 68, 69, 70, 70, 71, 72, 73, 74, 74, 75, 76, 77,
                78, 78, 79, 80, 81, 81, 82, 83, 84, 85, 85, 87, 88, 90, 92, 93, 95, 96, 98, 99, 101,
                102, 104, 105, 107, 108, 110, 111, 113, 114, 116, 117, 118, 120, 121, 123, 125, 127,
                129, 131, 134, 136, 138, 140, 142, 144, 146, 148, 150, 152, 154, 156, 158, 161, 164,
                166, 169, 172, 174, 177, 180, 182, 185, 187, 190, 192, 195, 199, 202, 205, 208, 211,
                214, 217, 220, 223, 226, 230, 233, 237, 240, 243, 247, 250, 253, 257, 261, 265, 269,
                272, 276, 280, 284, 288, 292, 296, 300, 304, 309, 313, 317, 322, 326, 330, 335, 340,
                344, 349, 354, 359, 364, 369, 374, 379, 384, 389, 395, 400, 406, 411, 417, 423, 429,
                435, 441, 447, 454, 461, 467, 475, 482, 489, 497, 505, 513, 522, 530, 539, 549, 559,
                569, 579, 590, 602, 614, 626, 640, 654, 668, 684, 700, 717, 736, 755, 775, 796, 819,
                843, 869, 896, 925, 955, 988, 1022, 1058, 1098, 1139, 1184, 1232, 1282, 1336
            },
            {
                4, 9, 10, 13, 15, 17, 20, 22, 25, 28, 31, 34, 37, 40, 43, 47, 50, 53, 57, 60, 64,
                68, 71, 75, 78, 82, 86, 90, 93, 97, 101, 105, 109, 113, 116, 120, 124, 128, 132,
                136, 140, 143, 147, 151, 155, 159, 163, 166, 170, 174, 178, 182, 185, 189, 193, 197,
                200, 204, 208, 212, 215, 219, 223, 226, 230, 233, 237, 241, 244, 248, 251, 255, 259,
                262, 266, 269, 273, 276, 280, 283, 287, 290, 293, 297, 300, 304, 307, 310, 314, 317,
                321, 324, 327, 331, 334, 337, 343, 350, 356, 362, 369, 375, 381, 387, 394, 400, 406,
                412, 418, 424, 430, 436, 442, 448, 454, 460, 466, 472, 478, 484, 490, 499, 507, 516,
                525, 533, 542, 550, 559, 567, 576, 584, 592, 601, 609, 617, 625, 634, 644, 655, 666,
                676, 687, 698, 708, 718, 729, 739, 749, 759, 770, 782, 795, 807, 819, 831, 844, 856,
                868, 880, 891, 906, 920, 933, 947, 961, 975, 988, 1001, 1015, 1030, 1045, 1061,
                1076, 1090, 1105, 1120, 1137, 1153, 1170, 1186, 1202, 1218, 1236, 1253, 1271, 1288,
                1306, 1323, 1342, 1361, 1379, 1398, 1416, 1436, 1456, 1476, 1496, 1516, 1537, 1559,
                1580, 1601, 1624, 1647, 1670, 1692, 1717, 1741, 1766, 1791, 1817, 1844, 1871, 1900,
                1929, 1958, 1990, 2021, 2054, 2088, 2123, 2159, 2197, 2236, 2276, 2319, 2363, 2410,
                2458, 2508, 2561, 2616, 2675, 2737, 2802, 2871, 2944, 3020, 3102, 3188, 3280, 3375,
                3478, 3586, 3702, 3823, 3953, 4089, 4236, 4394, 4559, 4737, 4929, 5130, 5347
            },
            {
                4, 12, 18, 25, 33, 41, 50, 60, 70, 80, 91, 103, 115, 127, 140, 153, 166, 180, 194,
                208, 222, 237, 251, 266, 281, 296, 312, 327, 343, 358, 374, 390, 405, 421, 437, 453,
                469, 484, 500, 516, 532, 548, 564, 580, 596, 611, 627, 643, 659, 674, 690, 706, 721,
                737, 752, 768, 783, 798, 814, 829, 844, 859, 874, 889, 904, 919, 934, 949, 964, 978,
                993, 1008, 1022, 1037, 1051, 1065, 1080, 1094, 1108, 1122, 1136, 1151, 1165, 1179,
                1192, 1206, 1220, 1234, 1248, 1261, 1275, 1288, 1302, 1315, 1329, 1342, 1368, 1393,
                1419, 1444, 1469, 1494, 1519, 1544, 1569, 1594, 1618, 1643, 1668, 1692, 1717, 1741,
                1765, 1789, 1814, 1838, 1862, 1885, 1909, 1933, 1957, 1992, 2027, 2061, 2096, 2130,
                2165, 2199, 2233, 2267, 2300, 2334, 2367, 2400, 2434, 2467, 2499, 2532, 2575, 2618,
                2661, 2704, 2746, 2788, 2830, 2872, 2913, 2954, 2995, 3036, 3076, 3127, 3177, 3226,
                3275, 3324, 3373, 3421, 3469, 3517, 3565, 3621, 3677, 3733, 3788, 3843, 3897, 3951,
                4005, 4058, 4119, 4181, 4241, 4301, 4361, 4420, 4479, 4546, 4612, 4677, 4742, 4807,
                4871, 4942, 5013, 5083, 5153, 5222, 5291, 5367, 5442, 5517, 5591, 5665, 5745, 5825,
                5905, 5984, 6063, 6149, 6234, 6319, 6404, 6495, 6587, 6678, 6769, 6867, 6966, 7064,
                7163, 7269, 7376, 7483, 7599, 7715, 7832, 7958, 8085, 8214, 8352, 8492, 8635, 8788,
                8945, 9104, 9275, 9450, 9639, 9832, 10031, 10245, 10465, 10702, 10946, 11210, 11482,
                11776, 12081, 12409, 12750, 13118, 13501, 13913, 14343, 14807, 15290, 15812, 16356,
                16943, 17575, 18237, 18949, 19718, 20521, 21387
            },
    };

    /** AC steps by bit depth and quantizer index. */
    private static final short[][] AC = {
            {
                4, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
                29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49,
                50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70,
                71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91,
                92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 104, 106, 108, 110, 112, 114, 116,
                118, 120, 122, 124, 126, 128, 130, 132, 134, 136, 138, 140, 142, 144, 146, 148, 150,
                152, 155, 158, 161, 164, 167, 170, 173, 176, 179, 182, 185, 188, 191, 194, 197, 200,
                203, 207, 211, 215, 219, 223, 227, 231, 235, 239, 243, 247, 251, 255, 260, 265, 270,
                275, 280, 285, 290, 295, 300, 305, 311, 317, 323, 329, 335, 341, 347, 353, 359, 366,
                373, 380, 387, 394, 401, 408, 416, 424, 432, 440, 448, 456, 465, 474, 483, 492, 501,
                510, 520, 530, 540, 550, 560, 571, 582, 593, 604, 615, 627, 639, 651, 663, 676, 689,
                702, 715, 729, 743, 757, 771, 786, 801, 816, 832, 848, 864, 881, 898, 915, 933, 951,
                969, 988, 1007, 1026, 1046, 1066, 1087, 1108, 1129, 1151, 1173, 1196, 1219, 1243,
                1267, 1292, 1317, 1343, 1369, 1396, 1423, 1451, 1479, 1508, 1537, 1567, 1597, 1628,
                1660, 1692, 1725, 1759, 1793, 1828
            },
            {
                4, 9, 11, 13, 16, 18, 21, 24, 27, 30, 33, 37, 40, 44, 48, 51, 55, 59, 63, 67, 71,
                75, 79, 83, 88, 92, 96, 100, 105, 109, 114, 118, 122, 127, 131, 136, 140, 145, 149,
                154, 158, 163, 168, 172, 177, 181, 186, 190, 195, 199, 204, 208, 213, 217, 222, 226,
                231, 235, 240, 244, 249, 253, 258, 262, 267, 271, 275, 280, 284, 289, 293, 297, 302,
                306, 311, 315, 319, 324, 328, 332, 337, 341, 345, 349, 354, 358, 362, 367, 371, 375,
                379, 384, 388, 392, 396, 401, 409, 417, 425, 433, 441, 449, 458, 466, 474, 482, 490,
                498, 506, 514, 523, 531, 539, 547, 555, 563, 571, 579, 588, 596, 604, 616, 628, 640,
                652, 664, 676, 688, 700, 713, 725, 737, 749, 761, 773, 785, 797, 809, 825, 841, 857,
                873, 889, 905, 922, 938, 954, 970, 986, 1002, 1018, 1038, 1058, 1078, 1098, 1118,
                1138, 1158, 1178, 1198, 1218, 1242, 1266, 1290, 1314, 1338, 1362, 1386, 1411, 1435,
                1463, 1491, 1519, 1547, 1575, 1603, 1631, 1663, 1695, 1727, 1759, 1791, 1823, 1859,
                1895, 1931, 1967, 2003, 2039, 2079, 2119, 2159, 2199, 2239, 2283, 2327, 2371, 2415,
                2459, 2507, 2555, 2603, 2651, 2703, 2755, 2807, 2859, 2915, 2971, 3027, 3083, 3143,
                3203, 3263, 3327, 3391, 3455, 3523, 3591, 3659, 3731, 3803, 3876, 3952, 4028, 4104,
                4184, 4264, 4348, 4432, 4516, 4604, 4692, 4784, 4876, 4972, 5068, 5168, 5268, 5372,
                5476, 5584, 5692, 5804, 5916, 6032, 6148, 6268, 6388, 6512, 6640, 6768, 6900, 7036,
                7172, 7312
            },
            {
                4, 13, 19, 27, 35, 44, 54, 64, 75, 87, 99, 112, 126, 139, 154, 168, 183, 199, 214,
                230, 247, 263, 280, 297, 314, 331, 349, 366, 384, 402, 420, 438, 456, 475, 493, 511,
                530, 548, 567, 586, 604, 623, 642, 660, 679, 698, 716, 735, 753, 772, 791, 809, 828,
                846, 865, 884, 902, 920, 939, 957, 976, 994, 1012, 1030, 1049, 1067, 1085, 1103,
                1121, 1139, 1157, 1175, 1193, 1211, 1229, 1246, 1264, 1282, 1299, 1317, 1335, 1352,
                1370, 1387, 1405, 1422, 1440, 1457, 1474, 1491, 1509, 1526, 1543, 1560, 1577, 1595,
                1627, 1660, 1693, 1725, 1758, 1791, 1824, 1856, 1889, 1922, 1954, 1987, 2020, 2052,
                2085, 2118, 2150, 2183, 2216, 2248, 2281, 2313, 2346, 2378, 2411, 2459, 2508, 2556,
                2605, 2653, 2701, 2750, 2798, 2847, 2895, 2943, 2992, 3040, 3088, 3137, 3185, 3234,
                3298, 3362, 3426, 3491, 3555, 3619, 3684, 3748, 3812, 3876, 3941, 4005, 4069, 4149,
                4230, 4310, 4390, 4470, 4550, 4631, 4711, 4791, 4871, 4967, 5064, 5160, 5256, 5352,
                5448, 5544, 5641, 5737, 5849, 5961, 6073, 6185, 6297, 6410, 6522, 6650, 6778, 6906,
                7034, 7162, 7290, 7435, 7579, 7723, 7867, 8011, 8155, 8315, 8475, 8635, 8795, 8956,
                9132, 9308, 9484, 9660, 9836, 10028, 10220, 10412, 10604, 10812, 11020, 11228,
                11437, 11661, 11885, 12109, 12333, 12573, 12813, 13053, 13309, 13565, 13821, 14093,
                14365, 14637, 14925, 15213, 15502, 15806, 16110, 16414, 16734, 17054, 17390, 17726,
                18062, 18414, 18766, 19134, 19502, 19886, 20270, 20670, 21070, 21486, 21902, 22334,
                22766, 23214, 23662, 24126, 24590, 25070, 25551, 26047, 26559, 27071, 27599, 28143,
                28687, 29247
            },
    };

    /** Dead-zone scale factor. Higher values produce looser zero-quantisation (more sparse blocks). */
    public static final int SCALE_FACTOR = 0x145;

    public static final int LIMIT = 0xC8;

    /** Multiplier applied to the scaled limits before comparing weighted coefficients. */
    private static final int UNIT_SHIFT = 32;

    /**
     * Not instantiable: every member is static.
     */
    private Quantizer() {
    }

    /** The DC step of quantizer index {@code qIndex + delta}. */
    static int lookupDc(int qIndex, int delta, int bitDepth) {
        // Row (bitDepth - 8) >> 1 maps depths 8, 10 and 12 to rows 0, 1 and 2, and a depth of 14
        // or more would index past the three rows. The summed index is clamped into 0..255, so a
        // delta that pushes past either end reads the first or last step: qIndex 250 with delta 10
        // reads entry 255, which is 1336 at 8 bits.
        return DC[(bitDepth - 8) >> 1][MathUtil.clamp(qIndex + delta, 0, 255)];
    }

    /** The AC step of quantizer index {@code qIndex + delta}. */
    static int lookupAc(int qIndex, int delta, int bitDepth) {
        // Same row and clamp rule as lookupDc: lookupAc(255, 5, 8) clamps to 255 and returns 1828,
        // and lookupAc(0, -3, 10) clamps to 0 and returns 4.
        return AC[(bitDepth - 8) >> 1][MathUtil.clamp(qIndex + delta, 0, 255)];
    }

    /** Unsigned weight at {@code index}, or {@code 32} when no mask is given. */
    private static int unsignedSample(byte[] mask, int index) {
        // Masking with 0xff reads the byte as 0..255, so a stored -1 weighs 255. The default 32
        // equals UNIT_SHIFT, so without a mask value*32 is compared with limit*32, which is the
        // same as comparing the value with the limit.
        return mask != null ? mask[index] & 0xff : 32;
    }

    // ============================================================
    // Public variants — Trellis
    // ============================================================

    /** Trellis quantizer at tier 0. */
    public static int quantizeTrellisLow(int[] input, int base, int count,
                                         short[] limit, short[] bias, short[] scale, short[] shift,
                                         int[] outA, int outABase, int[] outB, int outBBase,
                                         short[] rateScale, short[] zigzag, short[] freqWarp) {
        // Null masks make every weight 32; tier 0 passes limits and bias to roundShift with a
        // shift of 0, shifts the response right by 21 and leaves outB unshifted.
        return quantizeTrellis(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 0);
    }

    /** Trellis quantizer at tier 1. */
    public static int quantizeTrellisMid(int[] input, int base, int count,
                                         short[] limit, short[] bias, short[] scale, short[] shift,
                                         int[] outA, int outABase, int[] outB, int outBBase,
                                         short[] rateScale, short[] zigzag, short[] freqWarp) {
        // Tier 1: limits and bias go through roundShift by 1, the response is shifted right by 20
        // instead of 21, and outB is shifted right by 1.
        return quantizeTrellis(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 1);
    }

    /** Trellis quantizer at tier 2. */
    public static int quantizeTrellisHigh(int[] input, int base, int count,
                                          short[] limit, short[] bias, short[] scale, short[] shift,
                                          int[] outA, int outABase, int[] outB, int outBBase,
                                          short[] rateScale, short[] zigzag, short[] freqWarp) {
        // Tier 2: limits and bias go through roundShift by 2, the response is shifted right by 19,
        // and outB is shifted right by 2.
        return quantizeTrellis(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 2);
    }

    /**
     * Quantizer that trims trailing coefficients with a dead-zone margin, clamps the biased
     * magnitude, and drops a lone ±1 coefficient that lies within a wider margin.
     */
    public static int quantizeTrellis(int[] input, int base, int count,
                                 short[] limit, short[] bias, short[] scale, short[] shift,
                                 int[] outA, int outABase, int[] outB, int outBBase,
                                 short[] rateScale, short[] zigzag, short[] freqWarp,
                                 byte[] maskA, byte[] maskB, int tier) {
        // Index 0 of each pair serves the scan entry at position 0 and index 1 serves every other
        // entry. The negated copies bound negative inputs, because the trim pass compares the
        // signed value rather than its magnitude.
        int[] limitScaled = new int[]{MathUtil.roundShift(limit[0], tier), MathUtil.roundShift(limit[1], tier)};
        int[] limitNegScaled = new int[]{-limitScaled[0], -limitScaled[1]};
        int effective = count;
        int lastNonZero = -1;

        // Only count slots from each base are cleared; every level that is not written below stays
        // zero, which is how skipped and trimmed coefficients are reported.
        Arrays.fill(outA, outABase, outABase + count, 0);
        Arrays.fill(outB, outBBase, outBBase + count, 0);

        int[] thresh = new int[2];
        for (int i = 0; i < 2; i++) {
            // The dead-zone margin widens the limits by rateScale*325/128: rateScale 128 gives
            // 128*325 = 41600, and shifting that right by 7 gives 325.
            thresh[i] = MathUtil.roundShift(rateScale[i] * SCALE_FACTOR, 7);
        }

        // Walks back from the last scan position and lowers effective for each coefficient whose
        // weighted signed value lies strictly inside the widened limits, stopping at the first one
        // outside. With weight 32, limit 10 and margin 325, limHi + th is 645, so a value of 20
        // (640) is trimmed and a value of 21 (672) ends the walk.
        for (int i = count - 1; i >= 0; i--) {
            int idx = zigzag[i];
            int w = unsignedSample(maskA, idx);
            int prod = input[base + idx] * w;
            // (zigzag[i] & 0xFFFF) != 0 holds for every position except 0, so only the entry at
            // position 0 uses the first threshold and limit.
            int th = thresh[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0];
            int limHi = limitScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            int limLo = limitNegScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            if (prod < limHi + th && prod > limLo - th) {
                effective--;
            } else {
                break;
            }
        }

        int canonicalLast = -1;
        // Only scan positions before effective are quantized, so the trimmed tail stays zero even
        // where a value would pass the plain limit.
        for (int i = 0; i < effective; i++) {
            int idx = zigzag[i];
            int comp = (zigzag[i] & 0xFFFF) != 0 ? 1 : 0;
            int raw = input[base + idx];
            int signM = MathUtil.signMask(raw);
            // When signM is -1 the xor-then-subtract gives ~raw + 1, which is -raw, and when it is
            // 0 raw is left unchanged; the same pair puts the sign back on both outputs.
            int abs = (raw ^ signM) - signM;
            int w = unsignedSample(maskA, idx);
            int prod = abs * w;
            int limHi = limitScaled[comp] * UNIT_SHIFT;
            // A magnitude whose weighted value falls below the scaled limit is skipped and keeps a
            // zero level: at weight 32 and limit 10, magnitude 9 gives 288 and is skipped, while
            // 10 gives exactly 320 and is quantized.
            if (prod >= limHi) {
                // The biased magnitude is clamped to the 16-bit signed range before weighting, and
                // it is widened to long so the weight, scale and shift products cannot overflow
                // int.
                long biased = (long) MathUtil.clamp(abs + MathUtil.roundShift(bias[comp], tier), -32768, 32767) * w;
                // resp is biased times (1 + scale/65536) times shift; the shift by 21 - tier then
                // removes both the 16-bit fraction of shift and the weight of 32.
                long resp = (((biased * scale[comp]) >> 16) + biased) * shift[comp];
                // Example at tier 0 with weight 32, bias 0, scale 0 and shift 16384: magnitude 100
                // gives biased 3200, resp 3200*16384 = 52428800, and >> 21 gives level 25, which
                // is 100*16384/65536.
                int q = (int) (resp >> (16 - tier + 5));
                outA[outABase + idx] = (q ^ signM) - signM;
                int w2 = unsignedSample(maskB, idx);
                // With weight 32, interp is (rateScale*32 + 16) >> 5, which is rateScale itself;
                // other weights scale it by w2/32 with rounding. Level 25 with rateScale 40 at
                // tier 0 puts 1000 in outB.
                int interp = (rateScale[comp] * w2 + 16) >> 5;
                // Shifting right by tier removes the factor 2^tier that the smaller response shift
                // put into q.
                int r = (q * interp) >> tier;
                outB[outBBase + idx] = (r ^ signM) - signM;
                // canonicalLast follows the latest non-zero scan position while lastNonZero keeps
                // the first one; they are equal only when exactly one level is non-zero.
                if (q != 0) {
                    canonicalLast = i;
                    if (lastNonZero == -1) lastNonZero = canonicalLast;
                }
            }
        }
        // Lone-coefficient case: when the block's only non-zero level is ±1 and its signed
        // weighted input still lies inside limits widened by a larger margin, both outputs are
        // zeroed and the block reports no coefficients.
        if (canonicalLast >= 0 && lastNonZero == canonicalLast) {
            int idx = zigzag[canonicalLast];
            int comp = (zigzag[canonicalLast] & 0xFFFF) != 0 ? 1 : 0;
            if (outA[outABase + idx] == 1 || outA[outABase + idx] == -1) {
                int w = unsignedSample(maskA, idx);
                int prod = input[base + idx] * w;
                // The wider margin is rateScale*525/128, which is 525 for rateScale 128, against
                // 325 for the trim pass.
                int thr = MathUtil.roundShift(rateScale[comp] * 525, 7);
                int limHi = limitScaled[comp] * UNIT_SHIFT;
                int limLo = limitNegScaled[comp] * UNIT_SHIFT;
                if (prod < limHi + thr && prod > limLo - thr) {
                    outA[outABase + idx] = 0;
                    outB[outBBase + idx] = 0;
                    canonicalLast = -1;
                }
            }
        }
        // One past the scan position of the last non-zero level: a block whose only level sits at
        // scan 0 returns 1, and an empty or zeroed block returns 0.
        return canonicalLast + 1;
    }

    // ============================================================
    // Bounded variants
    // ============================================================

    public static int quantizeBoundedLow(int[] input, int base, int count,
                                          short[] limit, short[] bias, short[] scale, short[] shift,
                                          int[] outA, int outABase, int[] outB, int outBBase,
                                          short[] rateScale, short[] zigzag, short[] freqWarp) {
        // These three wrappers pass the same null masks and tiers 0, 1 and 2 as the Trellis
        // wrappers.
        return quantizeBounded(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 0);
    }

    public static int quantizeBoundedMid(int[] input, int base, int count,
                                          short[] limit, short[] bias, short[] scale, short[] shift,
                                          int[] outA, int outABase, int[] outB, int outBBase,
                                          short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeBounded(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 1);
    }

    public static int quantizeBoundedHigh(int[] input, int base, int count,
                                           short[] limit, short[] bias, short[] scale, short[] shift,
                                           int[] outA, int outABase, int[] outB, int outBBase,
                                           short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeBounded(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 2);
    }

    /** Bounded quantizer — like {@link #quantizeTrellis} but without clamping the biased magnitude. */
    public static int quantizeBounded(int[] input, int base, int count,
                                 short[] limit, short[] bias, short[] scale, short[] shift,
                                 int[] outA, int outABase, int[] outB, int outBBase,
                                 short[] rateScale, short[] zigzag, short[] freqWarp,
                                 byte[] maskA, byte[] maskB, int tier) {
        // Limits, trim pass and lone-coefficient check follow quantizeTrellis; only the quantizing
        // step below differs.
        int[] limitScaled = new int[]{MathUtil.roundShift(limit[0], tier), MathUtil.roundShift(limit[1], tier)};
        int[] limitNegScaled = new int[]{-limitScaled[0], -limitScaled[1]};
        int effective = count;
        int lastNonZero = -1;

        Arrays.fill(outA, outABase, outABase + count, 0);
        Arrays.fill(outB, outBBase, outBBase + count, 0);

        int[] thresh = new int[2];
        for (int i = 0; i < 2; i++) {
            thresh[i] = MathUtil.roundShift(rateScale[i] * SCALE_FACTOR, 7);
        }

        for (int i = count - 1; i >= 0; i--) {
            int idx = zigzag[i];
            int w = unsignedSample(maskA, idx);
            int prod = input[base + idx] * w;
            int th = thresh[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0];
            int limHi = limitScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            int limLo = limitNegScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            if (prod < limHi + th && prod > limLo - th) {
                effective--;
            } else {
                break;
            }
        }

        int canonicalLast = -1;
        for (int i = 0; i < effective; i++) {
            int idx = zigzag[i];
            int comp = (zigzag[i] & 0xFFFF) != 0 ? 1 : 0;
            int raw = input[base + idx];
            int signM = MathUtil.signMask(raw);
            int w = unsignedSample(maskA, idx);
            int abs = (raw ^ signM) - signM;
            int prod = abs * w;
            int limHi = limitScaled[comp] * UNIT_SHIFT;
            if (prod >= limHi) {
                // abs plus bias is weighted unclamped. The long cast still matters: magnitude
                // 40000 at weight 255 gives 10200000, and multiplying by a shift near 32767 goes
                // far past the int range.
                long biased = (long) (abs + MathUtil.roundShift(bias[comp], tier)) * w;
                long resp = (((biased * scale[comp]) >> 16) + biased) * shift[comp];
                int q = (int) (resp >> (16 - tier + 5));
                outA[outABase + idx] = (q ^ signM) - signM;
                int w2 = unsignedSample(maskB, idx);
                int interp = (rateScale[comp] * w2 + 16) >> 5;
                int r = (q * interp) >> tier;
                outB[outBBase + idx] = (r ^ signM) - signM;
                if (q != 0) {
                    canonicalLast = i;
                    if (lastNonZero == -1) lastNonZero = canonicalLast;
                }
            }
        }
        // Same lone ±1 test as quantizeTrellis, with the 525-based margin and the signed weighted
        // input.
        if (canonicalLast >= 0 && lastNonZero == canonicalLast) {
            int idx = zigzag[canonicalLast];
            int comp = (zigzag[canonicalLast] & 0xFFFF) != 0 ? 1 : 0;
            if (outA[outABase + idx] == 1 || outA[outABase + idx] == -1) {
                int w = unsignedSample(maskA, idx);
                int prod = input[base + idx] * w;
                int thr = MathUtil.roundShift(rateScale[comp] * 525, 7);
                if (prod < limitScaled[comp] * UNIT_SHIFT + thr
                        && prod > limitNegScaled[comp] * UNIT_SHIFT - thr) {
                    outA[outABase + idx] = 0;
                    outB[outBBase + idx] = 0;
                    canonicalLast = -1;
                }
            }
        }
        // Zero when no level is non-zero or the lone ±1 was dropped.
        return canonicalLast + 1;
    }

    // ============================================================
    // Greedy variants — trailing trim without margin, no zeroing pass
    // ============================================================

    public static int quantizeGreedyLow(int[] input, int base, int count,
                                         short[] limit, short[] bias, short[] scale, short[] shift,
                                         int[] outA, int outABase, int[] outB, int outBBase,
                                         short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeGreedy(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 0);
    }

    public static int quantizeGreedyMid(int[] input, int base, int count,
                                         short[] limit, short[] bias, short[] scale, short[] shift,
                                         int[] outA, int outABase, int[] outB, int outBBase,
                                         short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeGreedy(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 1);
    }

    public static int quantizeGreedyHigh(int[] input, int base, int count,
                                          short[] limit, short[] bias, short[] scale, short[] shift,
                                          int[] outA, int outABase, int[] outB, int outBBase,
                                          short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeGreedy(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 2);
    }

    /** Greedy quantizer — no dead-zone margin on the trailing trim, no lone-coefficient zeroing. */
    public static int quantizeGreedy(int[] input, int base, int count,
                                  short[] limit, short[] bias, short[] scale, short[] shift,
                                  int[] outA, int outABase, int[] outB, int outBBase,
                                  short[] rateScale, short[] zigzag, short[] freqWarp,
                                  byte[] maskA, byte[] maskB, int tier) {
        int[] limitScaled = new int[]{MathUtil.roundShift(limit[0], tier), MathUtil.roundShift(limit[1], tier)};
        int[] limitNegScaled = new int[]{-limitScaled[0], -limitScaled[1]};
        int effective = count;
        int lastNonZero = -1;

        Arrays.fill(outA, outABase, outABase + count, 0);
        Arrays.fill(outB, outBBase, outBBase + count, 0);

        // Trims the tail with no margin: a trailing coefficient is dropped only while its weighted
        // signed value is strictly inside the plain scaled limits, so at weight 32 and limit 10 a
        // value of 10 (320) already ends the trim.
        for (int i = count - 1; i >= 0; i--) {
            int idx = zigzag[i];
            int w = unsignedSample(maskA, idx);
            int prod = input[base + idx] * w;
            int limHi = limitScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            int limLo = limitNegScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            if (prod < limHi && prod > limLo) {
                effective--;
            } else {
                break;
            }
        }

        for (int i = 0; i < effective; i++) {
            int idx = zigzag[i];
            int comp = (zigzag[i] & 0xFFFF) != 0 ? 1 : 0;
            int raw = input[base + idx];
            int sm = MathUtil.signMask(raw);
            int abs = (raw ^ sm) - sm;
            int w = unsignedSample(maskA, idx);
            int prod = abs * w;
            // Magnitudes whose weighted value falls below the limit are skipped and keep a zero
            // level.
            if (prod < limitScaled[comp] * UNIT_SHIFT) continue;

            long biased = (long) MathUtil.clamp(abs + MathUtil.roundShift(bias[comp], tier), -32768, 32767) * w;
            long resp = (((biased * scale[comp]) >> 16) + biased) * shift[comp];
            int q = (int) (resp >> (16 - tier + 5));
            outA[outABase + idx] = (q ^ sm) - sm;

            int w2 = unsignedSample(maskB, idx);
            int interp = (rateScale[comp] * w2 + 16) >> 5;
            int r = (q * interp) >> tier;
            outB[outBBase + idx] = (r ^ sm) - sm;
            // Set on every non-zero level, so after the loop it holds the last one; a single ±1
            // level is kept, because this kernel has no lone-coefficient pass.
            if (q != 0) lastNonZero = i;
        }
        // Zero when every coefficient was trimmed, skipped or quantized to zero.
        return lastNonZero + 1;
    }

    // ============================================================
    // Ordered variants — pre-pass index list, then apply
    // ============================================================

    public static int quantizeOrderedLow(int[] input, int base, int count,
                                          short[] limit, short[] bias, short[] scale, short[] shift,
                                          int[] outA, int outABase, int[] outB, int outBBase,
                                          short[] rateScale, short[] zigzag, short[] freqWarp) {
        // These three wrappers pass null masks and tiers 0, 1 and 2, like the Trellis and Greedy
        // ones.
        return quantizeOrdered(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 0);
    }

    public static int quantizeOrderedMid(int[] input, int base, int count,
                                          short[] limit, short[] bias, short[] scale, short[] shift,
                                          int[] outA, int outABase, int[] outB, int outBBase,
                                          short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeOrdered(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 1);
    }

    public static int quantizeOrderedHigh(int[] input, int base, int count,
                                           short[] limit, short[] bias, short[] scale, short[] shift,
                                           int[] outA, int outABase, int[] outB, int outBBase,
                                           short[] rateScale, short[] zigzag, short[] freqWarp) {
        return quantizeOrdered(input, base, count, limit, bias, scale, shift,
                outA, outABase, outB, outBBase, rateScale, zigzag, freqWarp, null, null, 2);
    }

    /** Ordered quantizer — pre-pass collects survivor indices into a temporary list, then apply. */
    public static int quantizeOrdered(int[] input, int base, int count,
                                  short[] limit, short[] bias, short[] scale, short[] shift,
                                  int[] outA, int outABase, int[] outB, int outBBase,
                                  short[] rateScale, short[] zigzag, short[] freqWarp,
                                  byte[] maskA, byte[] maskB, int tier) {
        int lastNonZero = -1;
        int[] limitScaled = new int[]{MathUtil.roundShift(limit[0], tier), MathUtil.roundShift(limit[1], tier)};
        int[] limitNegScaled = new int[]{-limitScaled[0], -limitScaled[1]};
        // Holds the scan positions that pass the limits, one entry per position at most, so count
        // must not exceed 4096 or the pre-pass writes past the end.
        int[] active = new int[4096];
        int activeCount = 0;

        Arrays.fill(outA, outABase, outABase + count, 0);
        Arrays.fill(outB, outBBase, outBBase + count, 0);

        // Scans every position and trims no tail. A coefficient is kept when its weighted signed
        // value reaches limHi or falls to limLo or below; for a negative input that means abs*w >=
        // limHi, so the second pass needs no limit check of its own.
        for (int i = 0; i < count; i++) {
            int idx = zigzag[i];
            int w = unsignedSample(maskA, idx);
            int prod = input[base + idx] * w;
            int limHi = limitScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            int limLo = limitNegScaled[(zigzag[i] & 0xFFFF) != 0 ? 1 : 0] * UNIT_SHIFT;
            if (prod < limHi && prod > limLo) continue;
            active[activeCount++] = i;
        }

        // active is filled in rising scan order, so lastNonZero ends at the scan position of the
        // last non-zero level.
        for (int k = 0; k < activeCount; k++) {
            int i = active[k];
            int idx = zigzag[i];
            int comp = (zigzag[i] & 0xFFFF) != 0 ? 1 : 0;
            int raw = input[base + idx];
            int sm = MathUtil.signMask(raw);
            int abs = (raw ^ sm) - sm;
            int w = unsignedSample(maskA, idx);
            int w2 = unsignedSample(maskB, idx);
            // The biased magnitude is weighted without a 16-bit clamp, as in quantizeBounded.
            long biased = (long) (abs + MathUtil.roundShift(bias[comp], tier)) * w;
            long resp = (((biased * scale[comp]) >> 16) + biased) * shift[comp];
            int q = (int) (resp >> (16 - tier + 5));
            outA[outABase + idx] = (q ^ sm) - sm;
            int interp = (rateScale[comp] * w2 + 16) >> 5;
            int r = (q * interp) >> tier;
            outB[outBBase + idx] = (r ^ sm) - sm;
            if (q != 0) lastNonZero = i;
        }
        // One past the last non-zero scan position, or 0 when no coefficient survived or every
        // survivor quantized to zero.
        return lastNonZero + 1;
    }
}
