package xss.it.imgcodecs.filter;

import com.daldevo.it.codec.ByteSpan;
import com.daldevo.it.codec.ScanlineDecoder;

import xss.it.imgcodecs.ImageArgumentException;

/**
 * Incremental row source over a streaming engine decoder.
 */
public final class RowDecoder implements AutoCloseable {

  private final ScanlineDecoder decoder;

  /**
   * Fax.rowDecoder and Flate.rowDecoder pass only non-null decoders here.
   */
  RowDecoder(ScanlineDecoder decoder) {
    this.decoder = decoder;
  }

  /**
   * @return the image width in pixels
   */
  public int width() {
    return decoder.getWidth();
  }

  /**
   * @return the image height in pixels
   */
  public int height() {
    return decoder.getHeight();
  }

  /**
   * @return the image component (sample) count
   */
  public int components() {
    return decoder.getComponents();
  }

  /**
   * @return the image bits per sample
   */
  public int bitsPerComponent() {
    return decoder.getBitsPerComponent();
  }

  /**
   * Reads row {@code line}. The returned length is the full row length; the
   * copy is clipped to {@code maxLength}.
   *
   * @param line the zero-based row
   * @param dest the destination array, or null for query-only
   * @param offset the destination offset, range-checked when {@code dest} is non-null
   * @param maxLength the most bytes to copy, range-checked when {@code dest} is non-null
   * @return the full row length in bytes
   * @throws ImageArgumentException on a bad window when {@code dest} is non-null
   */
  public int readRow(int line, byte[] dest, int offset, int maxLength) {
    // Written as offset > dest.length - maxLength so the sum cannot wrap past Integer.MAX_VALUE.
    // For a 10-byte dest at offset 4, maxLength 6 passes and 7 throws.
    if (dest != null && (offset < 0 || maxLength < 0 || offset > dest.length - maxLength)) {
      throw new ImageArgumentException("range [" + offset + ", +" + maxLength
          + ") is outside an array of " + dest.length);
    }
    // When dest is null the window is not checked. The row is still fetched to report its length.
    ByteSpan row = decoder.getRow(line);
    int length = row.getLength();
    // The copy is clipped to min(length, maxLength). For a 12-byte row with maxLength 8, 8 bytes
    // are copied and 12 is returned, so callers can detect truncation.
    if (dest != null && length > 0) {
      row.head(Math.min(length, maxLength)).copyTo(dest, offset);
    }
    return length;
  }

  /**
   * Seeks to row {@code line}.
   *
   * @param line the zero-based target row
   * @param pause the pause predicate, or null to run to the target
   * @return the engine's seek result
   */
  public boolean skipToRow(int line, PauseIndicator pause) {
    // A null pause stays null for the engine, and a non-null one is adapted through a method
    // reference.
    return decoder.skipToRow(line, pause == null ? null : pause::needToPauseNow);
  }

  /**
   * @return the tracked source offset
   */
  public int sourceOffset() {
    return decoder.getSourceOffset();
  }

  @Override
  public void close() {
    decoder.close();
  }
}
