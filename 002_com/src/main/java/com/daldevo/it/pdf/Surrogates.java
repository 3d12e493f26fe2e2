package com.daldevo.it.pdf;

/**
 * UTF-16 surrogate-pair math.
 *
 * <p>A code point beyond the BMP is carried as a surrogate pair (a high
 * surrogate D800..DBFF followed by a low surrogate DC00..DFFF).
 */
public final class Surrogates {

  /** True iff {@code cp} is a supplementary (beyond-BMP) scalar in
   *  U+10000..U+10FFFF, i.e. one that needs a surrogate pair. */
  public static boolean isSupplementary(int cp) {
    // BMP values, negative values and anything past 0x10FFFF all return false.
    return cp >= 0x10000 && cp <= 0x10FFFF;
  }

  /** True iff {@code c} is a high (leading) surrogate, U+D800..U+DBFF. */
  public static boolean isHighSurrogate(int c) {
    return c >= 0xD800 && c <= 0xDBFF;
  }

  /** True iff {@code c} is a low (trailing) surrogate, U+DC00..U+DFFF. */
  public static boolean isLowSurrogate(int c) {
    return c >= 0xDC00 && c <= 0xDFFF;
  }

  /**
   * The high (leading) surrogate for a supplementary {@code cp}: 110110_xxxxxxxxxx
   * carrying the top 10 bits of {@code cp - 0x10000}.
   *
   * @throws IllegalArgumentException if {@code cp} is not supplementary
   */
  public static char highSurrogate(int cp) {
    requireSupplementary(cp);
    // For a valid cp, cp - 0x10000 fits in 20 bits. Example: U+1F600 gives 0xF600, shifted right
    // by 10 gives 0x3D, so the result is 0xD83D.
    return (char) (0xD800 | (((cp - 0x10000) >> 10) & 0x3FF));
  }

  /**
   * The low (trailing) surrogate for a supplementary {@code cp}: 110111_xxxxxxxxxx
   * carrying the bottom 10 bits of {@code cp - 0x10000}.
   *
   * @throws IllegalArgumentException if {@code cp} is not supplementary
   */
  public static char lowSurrogate(int cp) {
    requireSupplementary(cp);
    // Example: U+1F600 gives 0xF600 & 0x3FF = 0x200, so the result is 0xDE00.
    return (char) (0xDC00 | ((cp - 0x10000) & 0x3FF));
  }

  /**
   * Folds a surrogate pair back into its supplementary code point. The inverse of
   * {@link #highSurrogate}/{@link #lowSurrogate}.
   *
   * @throws IllegalArgumentException if {@code high} is not a high surrogate or
   *         {@code low} is not a low surrogate
   */
  public static int toCodePoint(char high, char low) {
    if (!isHighSurrogate(high)) {
      throw new IllegalArgumentException("Not a high surrogate: U+" + Integer.toHexString(high));
    }
    if (!isLowSurrogate(low)) {
      throw new IllegalArgumentException("Not a low surrogate: U+" + Integer.toHexString(low));
    }
    // Example: 0xD83D and 0xDE00 give 0x10000 + (0x3D << 10) + 0x200 = 0x1F600. The result always
    // lies in 0x10000..0x10FFFF.
    return 0x10000 + ((high & 0x3FF) << 10) + (low & 0x3FF);
  }

  private static void requireSupplementary(int cp) {
    if (!isSupplementary(cp)) {
      throw new IllegalArgumentException(
          "Not a supplementary code point: U+" + Integer.toHexString(cp));
    }
  }
}
