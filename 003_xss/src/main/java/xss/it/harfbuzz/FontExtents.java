/*
 * Holds the ascender, descender and line gap that Font reads from a three-slot native result, as
 * an immutable value. Equality covers all three fields, and lineHeight derives a line height from
 * them.
 */
package xss.it.harfbuzz;

/**
 * Font-wide extents in font units.
 *
 * @see Font#extents(Direction)
 */
public final class FontExtents {
  private final int ascender;
  private final int descender;
  private final int lineGap;

  FontExtents(int ascender, int descender, int lineGap) {
    this.ascender = ascender;
    this.descender = descender;
    this.lineGap = lineGap;
  }

  /** The ascender: how far glyphs reach above the baseline. */
  public int ascender() {
    return ascender;
  }

  /** The descender: how far glyphs reach below the baseline. */
  public int descender() {
    return descender;
  }

  /** The spacing between consecutive lines. */
  public int lineGap() {
    return lineGap;
  }

  /**
   * The line height: {@code ascender - descender + lineGap}.
   */
  public int lineHeight() {
    // Subtracting the descender adds its depth when it is stored as a negative number. Ascender
    // 800, descender -200 and line gap 90 give 800 + 200 + 90 = 1090.
    return ascender - descender + lineGap;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof FontExtents extents)) {
      return false;
    }
    return extents.ascender == ascender
              && extents.descender == descender
              && extents.lineGap == lineGap;
  }

  @Override
  public int hashCode() {
    return (ascender * 31 + descender) * 31 + lineGap;
  }

  @Override
  public String toString() {
    return "FontExtents[ascender=" + ascender
          + ", descender=" + descender
          + ", lineGap=" + lineGap
          + "]";
  }
}
