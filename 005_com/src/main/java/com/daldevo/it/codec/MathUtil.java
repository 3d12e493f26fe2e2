package com.daldevo.it.codec;

/** Integer helpers of the AV1 encoder; the plain ones are {@link IntMath}'s. */
final class MathUtil {

    private MathUtil() {
    }

    static int min(int a, int b) {
        return IntMath.min(a, b);
    }

    static int max(int a, int b) {
        return IntMath.max(a, b);
    }

    static int clamp(int x, int low, int high) {
        return IntMath.clamp(x, low, high);
    }

    static int floorLog2(int n) {
        return IntMath.floorLog2(n);
    }

    /** {@code x / 2^n} rounded half up; {@code x} itself for {@code n = 0}. */
    static int roundShift(int x, int n) {
        return n == 0 ? x : (x + (1 << (n - 1))) >> n;
    }

    static long roundShift(long x, int n) {
        return n == 0 ? x : (x + (1L << (n - 1))) >> n;
    }

    /** -1 for a negative {@code x}, else 0. */
    static int signMask(int x) {
        return x >> 31;
    }
}
