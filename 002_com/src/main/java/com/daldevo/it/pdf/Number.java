package com.daldevo.it.pdf;

import java.util.Objects;

/** A parsed PDF number. */
public final class Number {

    /** 0 = unsigned int, 1 = signed int, 2 = float. */
    enum NumberKind { UNSIGNED, SIGNED, FLOAT }

    private final NumberKind kind;
    private final int intValue;
    private final float floatValue;

    /**
     * Unsigned zero is the same state that parsing an empty string produces.
     */
    public Number() {
        this.kind = NumberKind.UNSIGNED;
        this.intValue = 0;
        this.floatValue = 0f;
    }

    public Number(int value) {
        this.kind = NumberKind.SIGNED;
        this.intValue = value;
        this.floatValue = 0f;
    }

    public Number(float value) {
        this.kind = NumberKind.FLOAT;
        this.intValue = 0;
        this.floatValue = value;
    }

    /** Parses a number out of {@code str}: a '.' selects a float; otherwise an int
     *  with an optional leading '+'/'-'. Overflow yields zero. */
    public Number(PdfName str) {
        Objects.requireNonNull(str, "str");
        if (str.isEmpty()) {
            this.kind = NumberKind.UNSIGNED;
            this.intValue = 0;
            this.floatValue = 0f;
            return;
        }

        // A '.' anywhere in the string selects the float path, so the integer code below never
        // sees one.
        if (str.containsByte('.')) {
            this.kind = NumberKind.FLOAT;
            this.intValue = 0;
            this.floatValue = NumberParser.parseFloat(str);
            return;
        }

        // The accumulator is unsigned 32-bit. Once past 0xFFFFFFFF it stays invalid, and
        // valueOr(0) below then yields 0.
        SafeLong value = SafeLong.ofUnsignedInt(0);
        boolean isSigned = false;
        boolean isNegative = false;
        int cur = 0;
        if (str.byteAt(0) == '+') {
            isSigned = true;
            cur++;
        } else if (str.byteAt(0) == '-') {
            isSigned = true;
            isNegative = true;
            cur++;
        }

        // Digits stop at the first non-digit and any trailing text is ignored, so a bare "+" or
        // "-" gives 0.
        while (cur < str.length() && CharUtil.isDigit(str.byteAt(cur))) {
            value.multiply(10).add(str.byteAt(cur) - '0');
            cur++;
        }

        // raw is always in [0, 0xFFFFFFFF] here.
        long raw = value.valueOr(0);

        if (!isSigned) {
            // For example, "4294967295" stores -1, and getFloatValue and toString read it back as
            // 4294967295.
            this.kind = NumberKind.UNSIGNED;
            // Modular truncation of the unsigned value, when it exceeds int range.
            this.intValue = (int) raw;
            this.floatValue = 0f;
            return;
        }

        // Only a negative value may reach 2^31; anything beyond the signed range becomes 0.
        final long maxSigned = Integer.MAX_VALUE;
        // For example, "-2147483648" is kept as is, but "+2147483648" becomes 0.
        if (raw > (isNegative ? maxSigned + 1 : maxSigned)) {
            raw = 0;
        }
        int capped = (int) raw;
        this.kind = NumberKind.SIGNED;
        this.floatValue = 0f;
        // raw 2^31 casts to Integer.MIN_VALUE, which has no positive counterpart to negate, so it
        // is kept unchanged.
        this.intValue = isNegative ? (capped != Integer.MIN_VALUE ? -capped : Integer.MIN_VALUE) : capped;
    }

    public boolean isInteger() {
        return kind == NumberKind.UNSIGNED || kind == NumberKind.SIGNED;
    }

    /** The value as an int; a float truncates toward zero. */
    public int getIntValue() {
        return switch (kind) {
            case UNSIGNED, SIGNED -> intValue;
            // Casting a float to int saturates at the int bounds and maps NaN to 0.
            case FLOAT -> (int) floatValue;
        };
    }

    /** The value as a float. */
    public float getFloatValue() {
        return switch (kind) {
            // UNSIGNED values above Integer.MAX_VALUE are stored as negative ints, so they are
            // widened without sign here.
            case UNSIGNED -> Integer.toUnsignedLong(intValue);
            case SIGNED -> intValue;
            case FLOAT -> floatValue;
        };
    }

    /** Renders the number, e.g. {@code FxNumber(unsigned 42)}. */
    @Override
    public String toString() {
        return switch (kind) {
            case UNSIGNED -> "FxNumber(unsigned " + Integer.toUnsignedString(intValue) + ")";
            case SIGNED -> "FxNumber(signed " + intValue + ")";
            case FLOAT -> "FxNumber(float " + floatValue + ")";
        };
    }
}
