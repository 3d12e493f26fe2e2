package xss.it.imgcodecs.filter;

import com.daldevo.it.codec.FlateLzwCodec;

import xss.it.imgcodecs.ImageArgumentException;

/**
 * Decoding for the {@code LZWDecode} filter.
 */
public final class Lzw {

  private Lzw() {
    throw new AssertionError("No instances");
  }

  /**
   * Decodes {@code data[offset, offset+length)} as LZW, with predictor
   * post-processing.
   *
   * @param offset        the valid-bytes offset, non-negative
   * @param length        the valid-bytes length, non-negative
   * @param earlyChange   the filter's EarlyChange parameter
   * @param predictor     the predictor parameters; non-null
   * @param estimatedSize the expected output size
   * @return the decoded bytes and the input consumed
   * @throws ImageArgumentException if {@code data} is null, the window is
   *                                outside it, or {@code predictor} is null
   */
  public static FilterResult decode(byte[] data, int offset, int length,
      boolean earlyChange, Predictor predictor, int estimatedSize) {
    // The predictor is checked before the data window, so a null predictor is reported even when
    // the window is also bad.
    if (predictor == null) {
      throw new ImageArgumentException("predictor is null");
    }
    // The leading true and the caller's EarlyChange flag are what set this apart from
    // Flate.decode's call.
    return FilterHelper.toFilterResult(FlateLzwCodec.decodeImage(true,
        FilterHelper.sliceBytes(data, offset, length),
        earlyChange, predictor.predictor(), predictor.colors(),
        predictor.bitsPerComponent(), predictor.columns(), estimatedSize));
  }
}
