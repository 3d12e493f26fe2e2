package xss.it.imgcodecs.filter;

import com.daldevo.it.codec.ScanlineDecoder;
import com.daldevo.it.codec.Group4Codec;
import com.daldevo.it.codec.Group4Encoder;

import java.util.Optional;

import xss.it.imgcodecs.ImageArgumentException;

/**
 * Facade for CCITT Group 3/4 fax decoding plus Group 4 encoding.
 */
public final class Fax {

  /** The BlackIs1 value used for Group 4 data. */
  public static final boolean G4_BLACK_IS_1 = false;

  private Fax() {
    throw new AssertionError("No instances");
  }

  /**
   * Sets up streaming Group 3/4 row decoding over {@code [offset, offset +
   * length)}.
   *
   * @param data   the input bytes; null throws
   * @param offset the valid-bytes offset, non-negative
   * @param length the valid-bytes length, non-negative
   * @param width  the image width in pixels
   * @param height the image height in pixels
   * @param params the filter parameters; null throws
   * @return the started row decoder, or empty when the engine refuses the
   * parameters
   * @throws ImageArgumentException if {@code data} is null, the window is
   *                                outside it, or {@code params} is null
   */
  public static Optional<RowDecoder> rowDecoder(byte[] data, int offset, int length,
      int width, int height, FaxParams params) {
    // Params are checked before the data window, so a null params is reported even when the window
    // is also bad.
    if (params == null) {
      throw new ImageArgumentException("params is null");
    }
    // Every FaxParams field goes to the engine unchanged. No value is checked here beyond the
    // window.
    ScanlineDecoder decoder = Group4Codec.newReader(FilterHelper.sliceBytes(data, offset, length),
        width, height, params.k(), params.endOfLine(), params.encodedByteAlign(),
        params.blackIs1(), params.columns(), params.rows());
    // A null reader means the engine refused the parameters, which becomes an empty result rather
    // than an exception.
    return decoder == null ? Optional.empty() : Optional.of(new RowDecoder(decoder));
  }

  /**
   * Encodes a 1-bpp image as CCITT Group 4.
   *
   * @param bits   the 1-bpp pixel data
   * @param width  the image width in pixels
   * @param height the image height in pixels
   * @return the G4 codewords
   * @throws ImageArgumentException when the encoder rejects its arguments
   */
  public static byte[] encodeG4(byte[] bits, int width, int height) {
    try {
      return Group4Encoder.encode(bits, width, height);
    } catch (IllegalArgumentException ex) {
      throw new ImageArgumentException(ex.getMessage());
    }
  }
}
