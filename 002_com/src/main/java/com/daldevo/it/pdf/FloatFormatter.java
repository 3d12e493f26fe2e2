/*
 * Turns floats into decimal text for PDF output along two paths. writeCompactFloat scales the
 * value to an integer mantissa of at most nine digits using powerOfTen, strips trailing zeros and
 * places the decimal point itself, so it never uses exponent notation; writeMatrix, writeSize and
 * writeRectangle build on it. formatFloat instead relies on String.format in the root locale,
 * giving six significant digits in fixed or exponent form, and writeFloat appends that text.
 */
package com.daldevo.it.pdf;

import java.util.Locale;

/**
 * Formats floats as decimal text for PDF output.
 */
public final class FloatFormatter {
    /**
     * Returns 10^exp. Exponents 0 to 15 use exact literals, larger ones multiply 1e15 by ten
     * exp-15 times, and negative ones divide 1 by ten -exp times, e.g. exp -3 steps through 0.1,
     * 0.01 and 0.001.
     */
    private static double powerOfTen(int exp) {
        // exact literals for the common exponents, repeated multiplication or division otherwise
        return switch (exp) {
            case 0 -> 1d;
            case 1 -> 10d;
            case 2 -> 100d;
            case 3 -> 1000d;
            case 4 -> 10000d;
            case 5 -> 100000d;
            case 6 -> 1000000d;
            case 7 -> 10000000d;
            case 8 -> 100000000d;
            case 9 -> 1000000000d;
            case 10 -> 10000000000d;
            case 11 -> 100000000000d;
            case 12 -> 1000000000000d;
            case 13 -> 10000000000000d;
            case 14 -> 100000000000000d;
            case 15 -> 1000000000000000d;
            default -> {
                if (exp > 15) {
                    double p = 1e15;
                    for (int i = exp; i-- > 15;) {
                        p *= 10d;
                    }
                    yield p;
                }
                double p = 1;
                for (int i = exp; i++ < 0;) {
                    p /= 10d;
                }
                yield p;
            }
        };
    }

    /**
     * Appends {@code value} in plain decimal notation with at most nine significant digits.
     * Infinities are clamped to the largest finite float; NaN and zero are written as {@code 0}.
     * The fractional part stops once 48 characters have been written.
     */
    public static PdfStringBuilder writeCompactFloat(PdfStringBuilder out, float value) {
        float v = value;
        if (v == Float.POSITIVE_INFINITY) {
            v = Float.MAX_VALUE;
        }
        if (v == Float.NEGATIVE_INFINITY) {
            v = -Float.MAX_VALUE;
        }
        if (Float.isNaN(v) || v == 0f) {
            out.appendByte('0');
            return out;
        }
        if (v < 0) {
            out.appendByte('-');
            v = -v;
        }
        // Estimate the decimal exponent from the binary one.
        int exponent = Math.getExponent(v) + 1;
        // 0.30103 is log10(2), so this approximates the decimal exponent, and the scale aims for a
        // nine-digit mantissa. For 1.5f: binary exponent 0, exponent 1, powerHint 0, scaledPower
        // -8, mantissa 150000000.
        int powerHint = (int) Math.floor(exponent * 0.30102999566398120);
        int scaledPower = powerHint - 8;
        double scale = powerOfTen(-scaledPower);
        int mantissa = (int) (v * scale + 0.5);
        // When the mantissa would exceed 167772159, scaling by one power of ten less keeps it
        // within the nine slots the digits array below provides.
        if (mantissa > 167772159) {
            scaledPower = powerHint - 7;
            mantissa = (int) (v * (scale * 0.1d) + 0.5);
        }
        // Drop trailing zero digits.
        while (mantissa % 10 == 0) {
            mantissa /= 10;
            scaledPower++;
        }
        int[] digits = new int[9];
        int count = 0;
        // Digits are stored least significant first, so the writing loops read them from the end.
        do {
            digits[count++] = mantissa % 10;
            mantissa /= 10;
        } while (mantissa != 0);
        int startPos = out.length();

        // For 1000f the mantissa reduces to 1 with scaledPower 3, so this branch writes 1000.
        if (scaledPower >= 0) {
            // Whole number: the digits followed by zeros.
            for (int i = count; i-- > 0;) {
                out.appendByte('0' + digits[i]);
            }
            for (int i = 0; i < scaledPower; i++) {
                out.appendByte('0');
            }
            return out;
        }
        // intDigits counts the digits left of the point; for 1.5f it is 1, giving 1.5. When it is
        // zero or negative, zeros fill the gap after the point with no leading 0, e.g. mantissa 25
        // with scaledPower -4 gives .0025.
        int intDigits = count + scaledPower;
        if (intDigits > 0) {
            while (intDigits-- > 0) {
                count--;
                out.appendByte('0' + digits[count]);
            }
            out.appendByte('.');
        } else {
            out.appendByte('.');
            for (int i = -intDigits; i-- > 0;) {
                out.appendByte('0');
            }
        }
        while (count > 0) {
            count--;
            out.appendByte('0' + digits[count]);
            // The limit counts from startPos, which comes after any minus sign, and it only cuts
            // fractional digits.
            if (out.length() - startPos >= 48) {
                break;
            }
        }
        return out;
    }

    /**
     * Appends the text of {@link #formatFloat(float)}.
     */
    public static PdfStringBuilder writeFloat(PdfStringBuilder out, float value) {
        out.appendAscii(formatFloat(value));
        return out;
    }

    /**
     * Formats {@code value} with six significant digits and without trailing zeros.
     */
    public static String formatFloat(float value) {
        if (Float.isNaN(value)) {
            return "nan";
        }
        if (Float.isInfinite(value)) {
            return value > 0 ? "inf" : "-inf";
        }
        if (value == 0f) {
            return "0";
        }
        // exp10 picks the form. Values from 1e-4 up to below 1e6 use fixed notation with 5 - exp10
        // decimals, so 0.5f gives 0.500000 and then 0.5. Others use %.5e, so 1e7f gives
        // 1.00000e+07 and then 1e+07.
        int exp10 = (int) Math.floor(Math.log10(Math.abs(value)));
        String s;
        if (exp10 >= -4 && exp10 < 6) {
            int frac = Math.max(0, 5 - exp10);
            s = trimTrailingZeros(String.format(Locale.ROOT, "%." + frac + "f", value));
        } else {
            s = trimTrailingZeros(String.format(Locale.ROOT, "%.5e", value));
        }
        return s;
    }

    private static String trimTrailingZeros(String s) {
        // Only the part before an e is trimmed, and only when it has a point, so 100 keeps its
        // zeros while 2.50 becomes 2.5 and 3.00 becomes 3.
        int e = s.indexOf('e');
        String mantissa = e < 0 ? s : s.substring(0, e);
        String exp = e < 0 ? "" : s.substring(e);
        if (mantissa.indexOf('.') >= 0) {
            mantissa = mantissa.replaceAll("0+$", "");
            if (mantissa.endsWith(".")) {
                mantissa = mantissa.substring(0, mantissa.length() - 1);
            }
        }
        return mantissa + exp;
    }

    /**
     * Appends the six matrix components separated by spaces.
     */
    public static PdfStringBuilder writeMatrix(PdfStringBuilder out, Matrix matrix) {
        writeCompactFloat(out, matrix.getScaleX()).appendByte(' ');
        writeCompactFloat(out, matrix.getSkewY()).appendByte(' ');
        writeCompactFloat(out, matrix.getSkewX()).appendByte(' ');
        writeCompactFloat(out, matrix.getScaleY()).appendByte(' ');
        writeCompactFloat(out, matrix.getTranslateX()).appendByte(' ');
        writeCompactFloat(out, matrix.getTranslateY());
        return out;
    }

    /**
     * Appends both coordinates separated by a space.
     */
    public static PdfStringBuilder writeSize(PdfStringBuilder out, PointF size) {
        writeCompactFloat(out, size.getX()).appendByte(' ');
        writeCompactFloat(out, size.getY());
        return out;
    }

    /**
     * Writes left, bottom, width and height, in that order, not the right and top edges, separated
     * by single spaces.
     */
    public static PdfStringBuilder writeRectangle(PdfStringBuilder out, FloatRect2 rectangle) {
        writeCompactFloat(out, rectangle.getLeft()).appendByte(' ');
        writeCompactFloat(out, rectangle.getBottom()).appendByte(' ');
        writeCompactFloat(out, rectangle.getWidth()).appendByte(' ');
        writeCompactFloat(out, rectangle.getHeight());
        return out;
    }
}
