package com.daldevo.it.pdf;

public final class MathUtils {
    /**
     * Clamps a long value to an int range defined by lo and hi.
     *
     * @param value the value to clamp.
     * @param lo the lower bound of the range.
     * @param hi the upper bound of the range.
     * @return the clamped int value.
     */
    public static int clampInt(long value, int lo, int hi) {
        if (lo > hi) {
            throw new IllegalArgumentException(lo + " > " + hi);
        }
        // Clamping happens in long arithmetic, so the cast never truncates:
        // clampInt(5_000_000_000L, 0, 100) returns 100, not a wrapped value.
        return (int) Math.min(hi, Math.max(value, lo));
    }

    /**
     * Clamps a long value to a range defined by lo and hi.
     *
     * @param value the value to clamp.
     * @param lo the lower bound of the range.
     * @param hi the upper bound of the range.
     * @return the clamped long value.
     */
    public static long clampLong(long value, long lo, long hi) {
        if (lo > hi) {
            throw new IllegalArgumentException(lo + " > " + hi);
        }
        return Math.min(hi, Math.max(value, lo));
    }

    /**
     * Safely divides two long numbers. Throws an ArithmeticException in case of overflow.
     *
     * @param a the dividend.
     * @param b the divisor.
     * @return the result of the division.
     * @throws ArithmeticException if an overflow occurs.
     */
    public static long safeDivide(long a, long b) {
        long r = a / b;
        // Java wraps Long.MIN_VALUE / -1 to Long.MIN_VALUE silently, so only this pair needs an
        // explicit check; a zero divisor already throws ArithmeticException above.
        if ((a == Long.MIN_VALUE) && (b == (-1))) {
            throw new ArithmeticException("long overflow");
        }
        return r;
    }
}
