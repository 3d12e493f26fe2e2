package com.daldevo.it.pdf;

/** Bidi character data: mirror and directional class of a char. */
public final class CharMirror {
  /** Combined lookup: mirror index in the bits above bit 5, BidiClass in the low 5 bits. */
  private static int lookup(char ch) {
    // The mask reads the table entry as an unsigned 16-bit value before the index and class bits
    // are split.
    return ch < 0x10000 ? (BracketTables.PAIR_DATA[ch] & 0xFFFF) : 0;
  }

  /** Mirror of {@code ch}, or {@code ch} itself if it has no mirror. */
  public static char mirror(char ch) {
    int idx = lookup(ch) >> 5;
    // An index of 0x1FF marks a char that has no mirror.
    if (idx == 0x1FF) return ch;
    // Any other index must address BRACKET_PAIRS; if the tables disagree, an exception is thrown
    // instead of returning a wrong char.
    if (idx >= BracketTables.BRACKET_PAIRS.length)
      throw new IllegalStateException("Mirror index " + idx + " out of range for U+" + Integer.toHexString(ch));
    return BracketTables.BRACKET_PAIRS[idx];
  }

  /** Bidi category of a char. */
  public static BidiClass category(char ch) {
    return BidiClass.fromValue(((lookup(ch) & 0x1F)
        >> 0));
  }
}
