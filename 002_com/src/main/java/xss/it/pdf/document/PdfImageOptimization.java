package xss.it.pdf.document;

import java.util.Locale;

/**
 * How an image optimization went.
 */
public record PdfImageOptimization(int examined, int rewritten, int skipped,
    long bytesBefore, long bytesAfter) {

  /** The bytes it saved; negative when the result is larger. */
  public long bytesSaved() {
    // Example: 1000 bytes before and 750 after gives 250 saved.
    return bytesBefore - bytesAfter;
  }

  /** The fraction of the original bytes it saved. */
  public double fractionSaved() {
    // This avoids a 0/0 result when there were no bytes to begin with. For 1000 to 750 bytes it
    // gives 0.25.
    return bytesBefore == 0 ? 0 : (double) bytesSaved() / (double) bytesBefore;
  }

  @Override
  public String toString() {
    // Locale.ROOT keeps '.' as the decimal separator, so 0.25 prints as "25.0%".
    return String.format(java.util.Locale.ROOT,
        "%d image(s) examined, %d rewritten, %d left alone; %d -> %d bytes (%.1f%%)",
        examined, rewritten, skipped, bytesBefore, bytesAfter, 100.0 * fractionSaved());
  }
}
