/*
 * Static integer helpers for the codec package: signed and unsigned minimum and maximum, clamping,
 * sign application, bit-position queries and a residual remapping.
 */
package com.daldevo.it.codec;

/**
 * Miscellaneous integer helpers.
 */
final class IntMath {
    private IntMath() {}

    static int max(int a, int b) {
        return a > b ? a :b;
    }

    static int min(int a, int b) {
        return a < b ? a :b;
    }

    /**
     * Unsigned order applies, so -1 (all bits set) counts as larger than any positive value.
     */
    static int maxUnsigned(int a, int b) {
        final int c = Integer.compareUnsigned(a, b);
        return c > 0 ? a : b;
    }

    static int minUnsigned(int a, int b) {
        final int c = Integer.compareUnsigned(a, b);
        return c < 0 ? a : b;
    }

    static int clamp(int x, int low, int high) {
        return x < low ? low : (x > high ? high : x);
    }

    static int clampByte(int x) {
        return IntMath.clamp(x, 0, 0xff);
    }

    static int applySign(int x, int sign) {
        return sign < 0 ? -x : x;
    }

    static int applySignLong(int x, long sign) {
        return sign < 0 ? -x : x;
    }

    /**
     * For n = 8 the leading-zero count is 28 and 31 ^ 28 = 3; only positive n give a floor
     * logarithm.
     */
    static int floorLog2(int n) {
        return 31 ^ Integer.numberOfLeadingZeros(n);
    }

    static int floorLog2Long(long n) {
        return 63 ^ Long.numberOfLeadingZeros(n);
    }

    static int countTrailingZeros(int n) {
        return Integer.numberOfTrailingZeros(n);
    }

    /**
     * Values above twice the threshold, compared unsigned, pass through unchanged. Smaller values
     * alternate around the threshold: even x goes up and odd x goes down. With threshold 5, x = 4
     * gives 2 + 5 = 7 and x = 3 gives 5 - 2 = 3.
     */
    static int remapResidual(int binarizationThreshold, int x) {
        if (Integer.compareUnsigned(x, binarizationThreshold << 1) > 0) {
            return x;
        }
        if ((x & 1) == 0) {
            return (x >>> 1) + binarizationThreshold;
        }
        return binarizationThreshold - (x + 1 >>> 1);
    }
}
