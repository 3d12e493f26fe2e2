package com.daldevo.it.pdf;

/**
 * Tolerant comparison of {@code float}s, saturating conversion to {@code int}
 * and parsing of numeric prefixes.
 *
 * <p>Comparisons treat values closer than 0.0001 as equal. The tolerance is
 * absolute and never scaled by magnitude.
 */
public final class Numbers {

  /**
   * Returns {@code true} if {@code value} lies strictly between -0.0001 and
   * 0.0001.
   */
  public static boolean isZero(float value) {
    // 0.0001 is a double literal, so the float is widened and the comparison is done in double
    // precision.
    return value < 0.0001 && value > -0.0001;
  }

  /**
   * Returns {@code true} if {@code a} is greater than {@code b} and the two are
   * not equal within the {@link #isZero} tolerance.
   */
  public static boolean isGreater(float a, float b) {
    // a > b is false for any NaN operand, so NaN is never greater; the difference itself is
    // computed in float.
    return a > b && !isZero(a - b);
  }

  /**
   * Returns {@code true} if {@code a} is less than {@code b} and the two are
   * not equal within the {@link #isZero} tolerance.
   */
  public static boolean isLess(float a, float b) {
    return a < b && !isZero(a - b);
  }

  /**
   * Converts a float to an int, rounding half away from zero and saturating
   * instead of overflowing.
   *
   * <p>{@code NaN} yields {@code 0}; values below {@code Integer.MIN_VALUE}
   * yield {@code Integer.MIN_VALUE} and values at or above
   * {@code 2147483648.0f} yield {@code Integer.MAX_VALUE}. Rounding is half
   * away from zero ({@code -0.5} maps to {@code -1}).
   *
   * <p>{@code Math.round(float)} is not used because it maps {@code -0.5} to
   * {@code 0}. The intermediate is a {@code double} because
   * {@code 0.49999997f + 0.5f} rounds to exactly {@code 1.0f}, while in
   * {@code double} it stays below one and floors to 0.
   */
  public static int roundToInt(float value) {
    // NaN compares false with both bounds below, so it has to be handled before them.
    if (Float.isNaN(value)) {
      return 0;
    }
    // (float) Integer.MIN_VALUE is exactly -2^31: anything below it saturates
    // to the minimum, anything at or above 2^31 to the maximum.
    if (value < Integer.MIN_VALUE) {
      return Integer.MIN_VALUE;
    }
    // Negating the exact -2^31 gives 2147483648.0f. Integer.MAX_VALUE has no exact float form, so
    // the bound is written this way.
    if (value >= -(float) Integer.MIN_VALUE) {
      return Integer.MAX_VALUE;
    }
    // Every float of magnitude 2^23 or more is already an integer, so rounding cannot push a value
    // past the int range. For example, 2.5 becomes 3 and -2.5 becomes -3.
    return (int) roundHalfUp(value);
  }

  /** {@code copySign(floor(|x| + 0.5), x)} — round half away from zero. */
  private static double roundHalfUp(double x) {
    // Example: x = -0.5 gives floor(1.0) = 1, then -1.0. x = -0.3 gives floor(0.8) = 0, then -0.0,
    // which casts to 0.
    return Math.copySign(Math.floor(Math.abs(x) + 0.5), x);
  }

  /**
   * The hypotenuse {@code sqrt(a*a + b*b)}, returned as a float. The squares
   * are summed in float, the square root is taken in {@code double}.
   */
  public static float hypot(float a, float b) {
    // The squares are formed in float, so a side larger than about 1.8e19 in magnitude overflows
    // to Infinity, and Infinity is returned.
    return (float) Math.sqrt(a * a + b * b);
  }

  /**
   * Parses the longest numeric prefix of {@code chars} as a signed {@code int}.
   *
   * <p>Accepts an optional single {@code '+'} or {@code '-'} sign followed by
   * digits; stops at the first non-digit (or embedded NUL) and ignores the
   * rest. Returns {@code 0} for {@code null} or input with no leading digits.
   * Values outside {@code int} range saturate to {@code Integer.MIN_VALUE} /
   * {@code Integer.MAX_VALUE}. The magnitude is accumulated as a positive
   * value and the sign is applied at the end.
   */
  public static int parseInt(Chars chars) {
    if (chars == null) {
      return 0;
    }
    int length = chars.length();
    int i = 0;
    boolean negative = false;
    if (i < length && chars.charAtChecked(i) == '-') {
      negative = true;
    }
    // A '-' seen above is consumed here as well. Only one sign is taken, so "--5" and "+-5" both
    // parse as 0.
    if (negative || (i < length && chars.charAtChecked(i) == '+')) {
      i++;
    }
    int value = 0;
    while (i < length && chars.charAtChecked(i) != '\0'
        && CharUtil.isDigit(chars.charAtChecked(i))) {
      int digit = chars.charAtChecked(i) - '0';
      // value * 10 + digit exceeds MAX_VALUE exactly when value > (MAX_VALUE - digit) / 10. With
      // value 214748364 and digit 8 the bound is 214748363, so the result saturates. "-2147483648"
      // also ends here, as MIN_VALUE.
      if (value > (Integer.MAX_VALUE - digit) / 10) {
        return negative ? Integer.MIN_VALUE : Integer.MAX_VALUE;
      }
      value = value * 10 + digit;
      i++;
    }
    // value is at most MAX_VALUE here, so negating it cannot overflow.
    return negative ? -value : value;
  }

  /**
   * Parses the longest numeric prefix of {@code str} as an unsigned
   * {@code int}, returned as an {@code int} bit pattern.
   *
   * <p>Accepts an optional single {@code '+'} or {@code '-'} sign followed by
   * digits; a negative number wraps modulo 2^32 ({@code "-1"} yields
   * {@code 0xFFFFFFFF}). Returns {@code -1} (that is, {@code 0xFFFFFFFF}) on
   * overflow past {@code 0xFFFFFFFF} and {@code 0} for {@code null} or input
   * with no leading digits. The value is accumulated in 64 bits and the
   * result keeps the low 32 bits.
   */
  public static int parseUnsignedInt(PdfKey str) {
    if (str == null) {
      return 0;
    }
    int length = str.length();
    int i = 0;
    boolean negative = false;
    if (i < length && str.unsignedByteAt(i) == '-') {
      negative = true;
    }
    if (negative || (i < length && str.unsignedByteAt(i) == '+')) {
      i++;
    }
    final long uintMax = 0xFFFFFFFFL;
    long value = 0;
    while (i < length && str.unsignedByteAt(i) != '\0'
        && CharUtil.isDigit(str.unsignedByteAt(i))) {
      int digit = str.unsignedByteAt(i) - '0';
      // The same guard with 0xFFFFFFFF as the limit; in a long it cannot overflow. Overflow yields
      // -1 whatever the sign.
      if (value > (uintMax - digit) / 10) {
        return (int) uintMax;
      }
      value = value * 10 + digit;
      i++;
    }
    // Only the low 32 bits survive the cast. "-1" gives 0xFFFFFFFF and "-4294967295" gives 1.
    long result = negative ? -value : value;
    return (int) result;
  }

  /**
   * Parses the longest numeric prefix of {@code chars}, starting at
   * {@code index}, as a signed {@code long}.
   *
   * <p>Accepts an optional single {@code '+'} or {@code '-'} sign followed by
   * digits; stops at the first non-digit (or NUL byte). Returns {@code 0} for
   * {@code null}. Values outside {@code long} range saturate to
   * {@link Long#MIN_VALUE} / {@link Long#MAX_VALUE}.
   */
  public static long parseLong(byte[] chars, int index) {
    if (chars == null) {
      return 0;
    }
    int end = chars.length;
    // index is not range-checked. A negative index throws ArrayIndexOutOfBoundsException, and an
    // index at or past the end yields 0.
    int i = index;
    boolean negative = false;
    if (i < end && chars[i] == '-') {
      negative = true;
    }
    if (negative || (i < end && chars[i] == '+')) {
      i++;
    }
    long value = 0;
    while (i < end && chars[i] != '\0' && CharUtil.isDigit(chars[i])) {
      int digit = chars[i] - '0';
      // The magnitude of Long.MIN_VALUE does not fit, so "-9223372036854775808" returns through
      // this saturation path.
      if (value > (Long.MAX_VALUE - digit) / 10) {
        return negative ? Long.MIN_VALUE : Long.MAX_VALUE;
      }
      value = value * 10 + digit;
      i++;
    }
    return negative ? -value : value;
  }
}
