package com.daldevo.it.pdf;

/** Checked-arithmetic wrapper that tracks overflow; ops are no-ops once invalid. */
public final class SafeLong {

    /**
     * min and max are fixed per instance, but value and valid change in place. Chained calls
     * therefore all act on the same object.
     */
    private final long min;
    private final long max;
    private long value;
    private boolean valid;

    private SafeLong(long min, long max, long value) {
        this.min = min;
        this.max = max;
        this.value = value;
        // A starting value outside [min, max] makes the object invalid from the start; for
        // example, ofUnsignedInt(-1) is invalid.
        this.valid = value >= min && value <= max;
    }

    /** A checked value confined to the signed 32-bit range. */
    public static SafeLong ofSignedInt(long value) {
        return new SafeLong(Integer.MIN_VALUE, Integer.MAX_VALUE, value);
    }

    /** A checked value confined to the unsigned 32-bit range. */
    public static SafeLong ofUnsignedInt(long value) {
        return new SafeLong(0, 0xFFFFFFFFL, value);
    }

    /** A checked value confined to the non-negative signed 32-bit range. */
    public static SafeLong ofPositiveInt(long value) {
        return new SafeLong(0, Integer.MAX_VALUE, value);
    }

    /** A checked value confined to the full long range. */
    public static SafeLong ofLong(long value) {
        return new SafeLong(Long.MIN_VALUE, Long.MAX_VALUE, value);
    }

    /** value += rhs. No-op once invalid; invalidates on overflow. */
    public SafeLong add(long rhs) {
        if (!valid) {
            return this;
        }
        try {
            set(Math.addExact(value, rhs));
        } catch (ArithmeticException e) {
            valid = false;
        }
        return this;
    }

    /** value -= rhs. No-op once invalid; invalidates on overflow. */
    public SafeLong subtract(long rhs) {
        if (!valid) {
            return this;
        }
        try {
            set(Math.subtractExact(value, rhs));
        } catch (ArithmeticException e) {
            valid = false;
        }
        return this;
    }

    /** value *= rhs. No-op once invalid; invalidates on overflow. */
    public SafeLong multiply(long rhs) {
        if (!valid) {
            return this;
        }
        try {
            set(Math.multiplyExact(value, rhs));
        } catch (ArithmeticException e) {
            valid = false;
        }
        return this;
    }

    /** value /= rhs. No-op once invalid; divide-by-zero and overflow invalidate. */
    public SafeLong divide(long rhs) {
        if (!valid) {
            return this;
        }
        // The zero divisor is checked first so that it invalidates the value instead of throwing.
        if (rhs == 0) {
            valid = false;
            return this;
        }
        try {
            set(MathUtils.safeDivide(value, rhs));
        } catch (ArithmeticException e) {
            valid = false;
        }
        return this;
    }

    /** Commits {@code newValue} if in range, otherwise invalidates. */
    private void set(long newValue) {
        if (newValue < min || newValue > max) {
            valid = false;
            return;
        }
        value = newValue;
    }

    /** True while no op has overflowed and the current value is in range. */
    public boolean isValid() {
        return valid;
    }

    /** Returns the value, or throws an ArithmeticException if invalid. */
    public long valueOrDie() {
        if (!valid) {
            throw new ArithmeticException("Checked arithmetic overflowed its valid range [" + min + ", " + max + "].");
        }
        return value;
    }

    /** Returns the value, or {@code fallback} if any op overflowed. */
    public long valueOr(long fallback) {
        // Invalidity is sticky because no operation sets valid back to true. From the first
        // overflow on, only the fallback is returned.
        return valid ? value : fallback;
    }

    /** int narrowing of {@link #valueOrDie}; only valid when the range fits. */
    public int intValueOrDie() {
        // This checks the declared range, not the current value, so ofLong(5) still throws here.
        if (min < Integer.MIN_VALUE || max > Integer.MAX_VALUE) {
            throw new ArithmeticException("Range [" + min + ", " + max + "] does not fit an int; use valueOrDie().");
        }
        // The value is guaranteed in range here, so the narrowing cast is lossless.
        return (int) valueOrDie();
    }

    /** Renders the value or {@code FxSafe(INVALID)} after an overflow. */
    @Override
    public String toString() {
        return valid ? "FxSafe(" + value + ")" : "FxSafe(INVALID)";
    }
}
