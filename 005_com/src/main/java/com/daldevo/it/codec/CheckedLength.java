package com.daldevo.it.codec;

/**
 * Overflow-checked size arithmetic. A value stays valid while every step keeps it within
 * 0..2^32-1; once a step leaves that range, or divides by zero, it stays invalid.
 *
 * <p>The instance methods change this value and return it, so steps chain.
 */
public final class CheckedLength {

    private static final long MAX = 0xFFFFFFFFL;

    private long value;
    private boolean valid;

    private CheckedLength(long value) {
        this.value = value;
        this.valid = value >= 0 && value <= MAX;
    }

    public static CheckedLength of(long value) {
        return new CheckedLength(value);
    }

    /** Same as {@link #of(long)}. */
    public static CheckedLength from(long value) {
        return new CheckedLength(value);
    }

    /** Same as {@link #of(long)}. */
    public static CheckedLength ofLength(long value) {
        return new CheckedLength(value);
    }

    /**
     * The product of two ints.
     *
     * @throws ArithmeticException if it overflows int
     */
    public static int multiply(int a, int b) {
        return Math.multiplyExact(a, b);
    }

    public CheckedLength add(long other) {
        return update(value + other, other < 0 || other > MAX);
    }

    /** Same as {@link #add(long)}. */
    public CheckedLength append(long other) {
        return add(other);
    }

    public CheckedLength multiply(long factor) {
        if (factor < 0 || factor > MAX) {
            return update(0, true);
        }
        // A product past Long.MAX_VALUE becomes -1, which the range check then rejects.
        return update(factor == 0 ? 0 : (value > Long.MAX_VALUE / factor ? -1 : value * factor), false);
    }

    public CheckedLength divide(long divisor) {
        return update(divisor <= 0 ? 0 : value / divisor, divisor <= 0);
    }

    private CheckedLength update(long result, boolean bad) {
        if (valid && !bad && result >= 0 && result <= MAX) {
            value = result;
        } else {
            valid = false;
        }
        return this;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * @throws IllegalStateException if a step overflowed
     */
    public long value() {
        Check.checkMessage(valid, "length overflow");
        return value;
    }
}
