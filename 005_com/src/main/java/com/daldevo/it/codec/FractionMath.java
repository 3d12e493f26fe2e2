/*
 * Integer fraction helpers that keep results within int range. Fractions are reduced by their gcd
 * and brought to a common denominator by cross-multiplying in long. add and subtract return false
 * instead of a value that overflowed int. Fraction is a mutable pair that reduce and
 * equalizeDenominators change in place.
 */
package com.daldevo.it.codec;

final class FractionMath {

    private FractionMath() {}

    static final class Fraction {
        int numerator;
        int denominator;

        Fraction() {}

        Fraction(int numerator, int denominator) {
            this.numerator = numerator;
            this.denominator = denominator;
        }
    }

    /**
     * Rounds halves toward positive infinity: 2.5 gives 3 and -2.5 gives -2.
     */
    static float roundHalfUp(float value) {
        return (float) Math.floor(value + 0.5d);
    }

    /**
     * Euclid's algorithm on absolute values; gcd(0, 0) is 0, which reduce treats as nothing to
     * divide.
     */
    private static long gcd(long a, long b) {
        if (a < 0) {
            a *= -1;
        }
        if (b < 0) {
            b *= -1;
        }
        while (b != 0) {
            long t = b;
            b = a % b;
            a = t;
        }
        return a;
    }

    /**
     * Signs are not normalized: 2/-4 becomes 1/-2.
     */
    static void reduce(Fraction f) {
        long g = gcd(f.numerator, f.denominator);
        if (g > 1L) {
            f.numerator = (int) (f.numerator / g);
            f.denominator = (int) (f.denominator / g);
        }
    }

    private static boolean overflowsInt(long value) {
        return value < Integer.MIN_VALUE || value > Integer.MAX_VALUE;
    }

    /**
     * Reduces both fractions, then, if the denominators differ, scales each by the other's
     * denominator: 1/2 and 1/3 become 3/6 and 2/6. On false, x and y stay reduced but are not
     * rescaled.
     */
    static boolean equalizeDenominators(Fraction x, Fraction y) {
        reduce(x);
        reduce(y);

        if (x.denominator != y.denominator) {
            // Cross-multiply so both fractions share the product of the denominators
            long xDenominator = x.denominator;
            long yDenominator = y.denominator;
            long nx = x.numerator * yDenominator;
            long dx = x.denominator * yDenominator;
            long ny = y.numerator * xDenominator;
            long dy = y.denominator * xDenominator;
            if (overflowsInt(nx) || overflowsInt(dx)
                    || overflowsInt(ny) || overflowsInt(dy)) {
                return false;
            }
            x.numerator = (int) nx;
            x.denominator = (int) dx;
            y.numerator = (int) ny;
            y.denominator = (int) dy;
        }
        return true;
    }

    /**
     * Works on copies, so a and b stay unchanged and result may be either of them. For example,
     * 1/6 + 1/3 becomes 1/6 + 2/6 = 3/6, which is stored as 1/2.
     */
    static boolean add(Fraction a, Fraction b, Fraction result) {
        Fraction x = new Fraction(a.numerator, a.denominator);
        Fraction y = new Fraction(b.numerator, b.denominator);

        if (!equalizeDenominators(x, y)) {
            return false;
        }

        long num = (long) x.numerator + (long) y.numerator;
        if (overflowsInt(num)) {
            return false;
        }

        result.numerator = (int) num;
        result.denominator = x.denominator;
        reduce(result);
        return true;
    }

    /**
     * Same steps as add, with the numerators subtracted.
     */
    static boolean subtract(Fraction a, Fraction b, Fraction result) {
        Fraction x = new Fraction(a.numerator, a.denominator);
        Fraction y = new Fraction(b.numerator, b.denominator);

        if (!equalizeDenominators(x, y)) {
            return false;
        }

        long num = (long) x.numerator - (long) y.numerator;
        if (overflowsInt(num)) {
            return false;
        }

        result.numerator = (int) num;
        result.denominator = x.denominator;
        reduce(result);
        return true;
    }
}
