package com.daldevo.it.pdf;

/** Image dictionary keys and matrix helpers for image handling. */
public final class ImageSupport {

  // ── /Type + /Subtype literals
  private static final PdfKey TYPE_KEY     = PdfKey.of("Type");
  private static final PdfKey SUBTYPE_KEY  = PdfKey.of("Subtype");
  private static final PdfKey XOBJECT_KEY  = PdfKey.of("XObject");
  private static final PdfKey IMAGE_KEY    = PdfKey.of("Image");

  // ── Image dictionary keys
  private static final PdfKey WIDTH_KEY              = PdfKey.of("Width");
  private static final PdfKey HEIGHT_KEY             = PdfKey.of("Height");
  private static final PdfKey BITS_PER_COMPONENT_KEY = PdfKey.of("BitsPerComponent");
  private static final PdfKey COLOR_SPACE_KEY        = PdfKey.of("ColorSpace");
  private static final PdfKey FILTER_KEY             = PdfKey.of("Filter");
  private static final PdfKey SMASK_KEY              = PdfKey.of("SMask");
  private static final PdfKey IMAGE_MASK_KEY         = PdfKey.of("ImageMask");
  private static final PdfKey DCT_DECODE_KEY         = PdfKey.of("DCTDecode");
  private static final PdfKey DECODE_KEY             = PdfKey.of("Decode");

  /** Returns the vertical flip matrix {@code [1 0 0 -1 0 1]}
   *  multiplied by {@code outer} and then by {@code inner}. */
  public static Matrix multiplyMatrices(Matrix outer, Matrix inner) {
    // The flip maps (x, y) to (x, 1 - y); for example, (0.25, 0) becomes (0.25, 1).
    Matrix result = new Matrix(1.0F, 0.0F, 0.0F, -1.0F, 0.0F, 1.0F);
    // The product order flip, outer, inner is fixed; matrix products do not commute, so reordering
    // changes the result.
    result = result.multiply(outer);
    return result.multiply(inner);
  }
}
