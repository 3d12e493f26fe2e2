/*
 * Reads a button's icon fit dictionary (SW, S, A, FB) and turns it into scale factors and an
 * offset for placing an icon of a given size inside a bounding box. computeScale picks per-axis
 * factors from the scale condition and, for proportional fit, uses the smaller factor on both
 * axes. computeOffset then shares out the leftover space using the A array. A null dictionary
 * gives the defaults: always scale, proportional, not full bounds.
 */
package com.daldevo.it.pdf;

/**
 * Icon sizing/scaling logic for button widgets.
 */
public final class IconFit {
    public enum ScaleCondition {
      ALWAYS,
      BIGGER,
      SMALLER,
      NEVER
  }

    private static final PdfKey scaleWhenKey = PdfKey.of("SW");
    private static final PdfKey scaleTypeKey = PdfKey.of("S");
    private static final PdfKey alignmentKey = PdfKey.of("A");
    private static final PdfKey fullBoundsKey = PdfKey.of("FB");

    private static final PdfKey alwaysValue = PdfKey.of("A");
    private static final PdfKey biggerValue = PdfKey.of("B");
    private static final PdfKey smallerValue = PdfKey.of("S");
    private static final PdfKey neverValue = PdfKey.of("N");
  private static final PdfKey proportionalValue = PdfKey.of("P");
  private static final PdfKey anamorphicValue = PdfKey.of("A");

  private final PdfDictionary dictionary;

  public IconFit(PdfDictionary dictionary) {
    this.dictionary = dictionary;
  }

  /**
   * A missing SW reads as A, and any name not recognised also maps to ALWAYS.
   */
  public ScaleCondition getScaleCondition() {
    if (dictionary == null) {
      return ScaleCondition.ALWAYS;
    }
    PdfKey value = dictionary.getNameOr(scaleWhenKey, alwaysValue);
    if (biggerValue.equals(value)) {
            return ScaleCondition.BIGGER;
        }
    if (smallerValue.equals(value)) {
            return ScaleCondition.SMALLER;
        }
    if (neverValue.equals(value)) {
            return ScaleCondition.NEVER;
        }
        return ScaleCondition.ALWAYS;
    }

  /**
   * Proportional unless S is exactly A; a missing S reads as P.
   */
  public boolean isProportional() {
    return dictionary == null
        || !anamorphicValue.equals(dictionary.getNameOr(scaleTypeKey, proportionalValue));
    }

  public boolean isFullBounds() {
    return dictionary != null && dictionary.getBoolean(fullBoundsKey, false);
    }

  /**
   * Defaults to the centre (0.5, 0.5); a one-element array sets only x.
   */
  public PointF getAlignment() {
    float x = 0.5f;
    float y = 0.5f;
    if (dictionary == null) {
      return new PointF(x, y);
    }
    PdfArray array = dictionary.getArray(alignmentKey);
    if (array == null) {
       return new PointF(x, y);
    }
    int size = array.size();
    if (size > 0) {
      x = array.getFloat(0);
    }
    if (size > 1) {
      y = array.getFloat(1);
    }
    return new PointF(x, y);
  }

  /**
   * Unlike getAlignment, missing values here default to 0; computeOffset uses this reader.
   */
  private PointF readAlignment() {
    if (dictionary == null) {
      return PointF.ORIGIN;
    }
    PdfArray array = dictionary.getArray(alignmentKey);
    if (array == null) {
      return PointF.ORIGIN;
    }
    int size = array.size();
    return new PointF(
        size > 0 ? array.getFloat(0) : 0,
        size > 1 ? array.getFloat(1) : 0);
  }

  /**
   * Example: bounds 100x50 with a 200x200 image under ALWAYS give 0.5 and 0.25, and proportional
   * fit uses 0.25 for both. BIGGER only shrinks an axis where the box is smaller than the image,
   * and SMALLER only grows an axis where it is larger. Dividing by at least 1 keeps a zero-size
   * image from causing a division by zero.
   */
  public VectorF computeScale(FloatPair image, FloatRect2 bounds) {
    float scaleX = 1.0f;
    float scaleY = 1.0f;
    float width = bounds.getWidth();
    float height = bounds.getHeight();
    float imageWidth = image.getFirst();
    float imageHeight = image.getSecond();
        switch (getScaleCondition()) {
            case ALWAYS:
              scaleX = width / Math.max(imageWidth, 1.0f);
              scaleY = height / Math.max(imageHeight, 1.0f);
              break;
            case BIGGER:
              if (width < imageWidth) {
                scaleX = width / Math.max(imageWidth, 1.0f);
              }
              if (height < imageHeight) {
                scaleY = height / Math.max(imageHeight, 1.0f);
              }
              break;
            case SMALLER:
              if (width > imageWidth) {
                scaleX = width / Math.max(imageWidth, 1.0f);
              }
              if (height > imageHeight) {
                scaleY = height / Math.max(imageHeight, 1.0f);
              }
              break;
            case NEVER:
            default:
              break;
        }
    if (isProportional()) {
        float scale = Math.min(scaleX, scaleY);
        scaleX = scale;
        scaleY = scale;
    }
    return new VectorF(scaleX, scaleY);
    }

  /**
   * Each axis gets (box size − scaled image size) × alignment. Example: width 100, scaled image
   * width 50 and alignment x 0.5 give 25; with no A array the alignment is 0, so the offset is 0.
   */
  public VectorF computeOffset(FloatPair image, VectorF scale, FloatRect2 bounds) {
    PointF alignment = readAlignment();
    float x = image.getFirst() * scale.getX();
    float y = image.getSecond() * scale.getY();
        return new VectorF(
        (bounds.getWidth() - x) * alignment.getX(),
        (bounds.getHeight() - y) * alignment.getY());
    }
}
