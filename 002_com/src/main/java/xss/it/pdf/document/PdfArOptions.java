package xss.it.pdf.document;

import java.util.List;
import java.util.Locale;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * How to convert a document to PDF/A.
 */
public final class PdfArOptions {

  /** The PDF/A conformance level. */
  public enum Level {
    B, U, A
  }

  /** The default raster resolution, in DPI. */
  public static final float DEFAULT_RASTER_DPI = 300f;

  private final PdfArReport.Part part;
  private final Level level;
  private final float rasterDpi;
  private final List<PdfXmpSchema> xmpExtensions;

  private PdfArOptions(PdfArReport.Part part, Level level, float rasterDpi,
      List<PdfXmpSchema> xmpExtensions) {
    this.part = part;
    this.level = level;
    this.rasterDpi = rasterDpi;
    this.xmpExtensions = xmpExtensions;
  }

  public static PdfArOptions of(PdfArReport.Part part) {
    if (part == null) {
      throw new PdfArgumentException("part must not be null");
    }
    // New options always start at level B, which is valid for every part, so no part check is
    // needed here.
    return new PdfArOptions(part, Level.B, DEFAULT_RASTER_DPI, List.of());
  }

  public PdfArOptions level(Level level) {
    if (level == null) {
      throw new PdfArgumentException("level must not be null");
    }
    // U exists in PDF/A-2 and PDF/A-3 only
    if (level == Level.U && part == PdfArReport.Part.A1) {
      throw new PdfArgumentException("level U exists in PDF/A-2 and PDF/A-3 only");
    }
    // rasterDpi and the schemas carry over. Only the level changes.
    return new PdfArOptions(part, level, rasterDpi, xmpExtensions);
  }

  public PdfArOptions rasterDpi(float dpi) {
    // written so that NaN is refused as well
    if (!(dpi >= 36f && dpi <= 1200f)) {
      throw new PdfArgumentException("rasterDpi must be 36 to 1200: " + dpi);
    }
    // The bounds are inclusive, so 36 and 1200 are both accepted.
    return new PdfArOptions(part, level, dpi, xmpExtensions);
  }

  /**
   * Declare a metadata property extension schema this document uses.
   * See {@link PdfArMark#xmpExtension}.
   */
  public PdfArOptions xmpExtension(PdfXmpSchema schema) {
    // This shares the duplicate check with PdfArMark, so a namespace or prefix can be declared
    // only once.
    return new PdfArOptions(part, level, rasterDpi,
        PdfArMark.appendSchema(xmpExtensions, schema));
  }

  public List<PdfXmpSchema> xmpExtensions() {
    return xmpExtensions;
  }

  public float rasterDpi() {
    return rasterDpi;
  }

  public PdfArReport.Part part() {
    return part;
  }

  public Level level() {
    return level;
  }

  @Override
  public String toString() {
    // The part number comes from the enum order A1, A2, A3. For example, A2 with U gives
    // "PDF/A-2u". Reordering Part would change this text.
    return "PDF/A-" + (part.ordinal() + 1) + level.name().toLowerCase(java.util.Locale.ROOT);
  }
}
