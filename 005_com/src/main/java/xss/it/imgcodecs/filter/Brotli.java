package xss.it.imgcodecs.filter;

import com.daldevo.it.codec.BoundedBrotliDecoder;

/**
 * Decoding for Brotli-compressed data.
 */
public final class Brotli {

  private Brotli() {
    throw new AssertionError("No instances");
  }

  /**
   * Decodes {@code data[offset, offset+length)} as a Brotli stream.
   *
   * @param offset        the valid-bytes offset, non-negative
   * @param length        the valid-bytes length, non-negative
   * @param estimatedSize the expected output size
   * @return the decoded bytes and the input consumed
   * @throws ImageArgumentException if {@code data} is null or the window is
   *                                outside it
   */
  public static FilterResult decode(byte[] data, int offset, int length, int estimatedSize) {
    // The window is checked and sliced before BoundedBrotliDecoder runs, so a null array or an
    // out-of-range window fails here with ImageArgumentException.
    return FilterHelper.toFilterResult(
        BoundedBrotliDecoder.decode(FilterHelper.sliceBytes(data, offset, length), estimatedSize));
  }
}
