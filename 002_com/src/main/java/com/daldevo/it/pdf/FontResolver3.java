package com.daldevo.it.pdf;

import xss.it.pdf.font.PdfFontResolution;

/**
 * Resolves a font dictionary to a {@link PdfFontResolution}.
 */
public final class FontResolver3 {
  /**
   * @param document document
   * @param fontDict font dictionary if any
   * @return resolved font data
   */
  public static PdfFontResolution resolve(PdfDocument2 document, PdfDictionary fontDict) {
    // A missing document or font dictionary gives an unresolved result rather than an exception.
    if (document == null || fontDict == null) {
      return PdfFontResolution.unresolved();
    }
    PdfFont2 font;
    try {
      // Any runtime failure while building the font is treated as unresolved, so callers never see
      // it.
      font = PdfFont2.createFont(document, fontDict);
    } catch (RuntimeException ignored) {
      return PdfFontResolution.unresolved();
    }
    // Only fonts without an embedded program are resolved here.
    if (font == null || font.hasEmbeddedProgram()) {
      return PdfFontResolution.unresolved();
    }
    FontFacade metrics = font.getMetrics();
    if (metrics == null) {
      return PdfFontResolution.unresolved();
    }
    FontOptions options = metrics.getOptions();
    String name = metrics.getFamilyName();
    // Resolution succeeds only when options exist; a null family name becomes an empty string.
    return new PdfFontResolution(options != null, name == null ? "" : name);
  }

}
