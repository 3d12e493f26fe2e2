package xss.it.imgcodecs.jbig2;

import com.daldevo.it.codec.ByteChunk;
import com.daldevo.it.codec.ByteSpan;
import com.daldevo.it.codec.DecodeStatus;
import com.daldevo.it.codec.Jbig2Context;
import com.daldevo.it.codec.Jbig2Handler;
import com.daldevo.it.codec.Jbig2PageDecoder;

import java.util.Optional;

import xss.it.imgcodecs.ImageArgumentException;

/**
 * One-shot JBIG2 page decode of an embedded segment stream plus optional
 * globals into one page buffer.
 */
public final class Jbig2 {

  private Jbig2() {
    throw new AssertionError("No instances");
  }

  /**
   * Decodes one page. A null {@code globals} array means no globals; any
   * other globals window must pass the range check. The page is
   * {@code pitch * height} bytes.
   *
   * @param data          the stream bytes; null throws
   * @param offset        the valid-bytes offset, non-negative
   * @param length        the valid-bytes length, non-negative
   * @param globals       the globals bytes, or null for none
   * @param globalsOffset the globals offset (ignored when null)
   * @param globalsLength the globals length (ignored when null)
   * @param width         the page width in pixels, positive
   * @param height        the page height in pixels, positive
   * @param pitch         the page bytes per row, at least {@code (width + 7) / 8}
   * @return the decoded page bytes, or empty when the decode did not finish
   * @throws ImageArgumentException if {@code data} is null, a window is
   *                                outside its array, a geometry value is
   *                                unusable, or the page does not fit an
   *                                array
   */
  public static Optional<byte[]> decodePage(byte[] data, int offset, int length,
      byte[] globals, int globalsOffset, int globalsLength,
      int width, int height, int pitch) {
    // The minimum pitch is the width rounded up to whole bytes. A width of 9 needs a pitch of at
    // least 2.
    if (width < 1 || height < 1 || pitch < (width + 7) / 8) {
      throw new ImageArgumentException("unusable geometry: " + width + "x" + height
          + ", pitch " + pitch);
    }
    // For example, pitch 65536 times height 32768 is 2^31, one past Integer.MAX_VALUE.
    if ((long) pitch * (long) height > Integer.MAX_VALUE) {
      // Guard before the int product pitch * height overflows.
      throw new ImageArgumentException("a " + pitch + "x" + height
          + " page does not fit an array");
    }
    // Geometry is checked before the windows, so bad geometry is reported even when data is null.
    ByteSpan input = sliceBytes(data, offset, length);
    // A null globals array becomes the empty span, and globalsOffset and globalsLength are then
    // never checked.
    ByteSpan globalsSpan = globals == null
        ? ByteSpan.EMPTY
        : sliceBytes(globals, globalsOffset, globalsLength);
    // The int product is exact here because the check above bounded it.
    ByteChunk page = ByteChunk.allocate(pitch * height);
    // A fresh context and handler are made per call, so no decoder state carries between pages.
    DecodeStatus status = Jbig2PageDecoder.decode(new Jbig2Context(), new Jbig2Handler(),
        width, height, input, 0L, globalsSpan, 0L, page, pitch, null, false);
    // Any status other than DECODE_FINISHED yields empty, and a partly written page is discarded.
    return status == DecodeStatus.DECODE_FINISHED ? Optional.of(page.getBytes())
        : Optional.empty();
  }

  /**
   * This duplicates FilterHelper.sliceBytes, which is package-private in the filter package and
   * not reachable from here.
   */
  private static ByteSpan sliceBytes(byte[] bytes, int offset, int length) {
    if (bytes == null) {
      throw new ImageArgumentException("data is null");
    }
    if (offset < 0 || length < 0 || offset > bytes.length - length) {
      throw new ImageArgumentException("range [" + offset + ", +" + length
          + ") is outside an array of " + bytes.length);
    }
    return ByteSpan.of(bytes, offset, length);
  }
}
