package xss.it.imgcodecs.filter;

import com.daldevo.it.codec.ScanlineDecoder;
import com.daldevo.it.codec.FlateLzwCodec;

import java.util.Optional;
import java.util.function.Supplier;

import xss.it.imgcodecs.ImageArgumentException;

/**
 * Decoding for the {@code FlateDecode} filter plus zlib compression.
 */
public final class Flate {

  private Flate() {
    throw new AssertionError("No instances");
  }

  /**
   * Decodes {@code data[offset, offset+length)} as a zlib stream, with
   * predictor post-processing.
   *
   * @param offset        the valid-bytes offset, non-negative
   * @param length        the valid-bytes length, non-negative
   * @param predictor     the predictor parameters; non-null
   * @param estimatedSize the expected output size
   * @return the decoded bytes and the input consumed
   * @throws ImageArgumentException if {@code data} is null, the window
   *                                is outside it, or {@code predictor}
   *                                is null
   */
  public static FilterResult decode(byte[] data, int offset, int length,
      Predictor predictor, int estimatedSize) {
    // The predictor is checked before the data window, so a null predictor is reported even when
    // the window is also bad.
    if (predictor == null) {
      throw new ImageArgumentException("predictor is null");
    }
    // This is the same engine call as Lzw.decode, except for the leading flag (false here, true
    // there) and EarlyChange fixed at false.
    return FilterHelper.toFilterResult(FlateLzwCodec.decodeImage(false,
        FilterHelper.sliceBytes(data, offset, length),
        false, predictor.predictor(), predictor.colors(),
        predictor.bitsPerComponent(), predictor.columns(), estimatedSize));
  }

  /**
   * Zlib-compresses {@code data[offset, offset+length)} at the current
   * compression level.
   *
   * @param offset the valid-bytes offset, non-negative
   * @param length the valid-bytes length, non-negative
   * @throws ImageArgumentException if {@code data} is null or the window is
   *                                outside it
   */
  public static byte[] encode(byte[] data, int offset, int length) {
    // There is no level argument, so the engine's current level applies. withCompressionLevel can
    // set that level for the span of its work.
    return FlateLzwCodec.encode(FilterHelper.sliceBytes(data, offset, length));
  }

  /**
   * Zlib-compresses {@code data[offset, offset+length)} at an explicit
   * level: -1 = engine default, 0..9 lighter to tighter.
   *
   * @throws ImageArgumentException if {@code level} is outside -1..9, or
   *                                {@code data} is null or the window is
   *                                outside it
   */
  public static byte[] encode(byte[] data, int offset, int length, int level) {
    // The level is checked before the window, so an out-of-range level is reported first. Accepted
    // values run from -1 through 9, so 10 and -2 both throw.
    if (level < -1 || level > 9) {
      throw new ImageArgumentException("level must be -1..9, not " + level);
    }
    return FlateLzwCodec.encode(FilterHelper.sliceBytes(data, offset, length), level);
  }

  /**
   * Runs {@code work} with compression set to {@code level}.
   *
   * @param level the compression level, -1 (engine default) through 9
   * @param work  the work; non-null
   * @throws ImageArgumentException if {@code level} is out of range or
   *                                {@code work} is null
   */
  public static <T> T withCompressionLevel(int level, Supplier<T> work) {
    // This uses the same -1..9 range as encode. The level is checked before work, so a bad level
    // wins over a null work.
    if (level < -1 || level > 9) {
      throw new ImageArgumentException("level must be -1..9, not " + level);
    }
    if (work == null) {
      throw new ImageArgumentException("work is null");
    }
    // Returns whatever work returns.
    return FlateLzwCodec.withLevel(level, work);
  }

  /**
   * Sets up streaming row decoding over {@code [offset, offset + length)}
   * with predictor post-processing.
   *
   * @param data             the input bytes; null throws
   * @param offset           the valid-bytes offset, non-negative
   * @param length           the valid-bytes length, non-negative
   * @param width            the image width in pixels
   * @param height           the image height in pixels
   * @param components       the image component (sample) count
   * @param bitsPerComponent the image bits per sample
   * @param predictor        the predictor parameters; non-null
   * @return the started row decoder, or empty when the engine refuses the
   * parameters
   * @throws ImageArgumentException if {@code data} is null, the window is
   *                                outside it, or {@code predictor} is null
   */
  public static Optional<RowDecoder> rowDecoder(byte[] data, int offset, int length,
      int width, int height, int components, int bitsPerComponent, Predictor predictor) {
    // The predictor is checked before the window, matching Flate.decode.
    if (predictor == null) {
      throw new ImageArgumentException("predictor is null");
    }
    // The image geometry and the predictor's own colors, bits and columns are passed separately,
    // and both go to the engine as given.
    ScanlineDecoder decoder = FlateLzwCodec.createStream(FilterHelper.sliceBytes(data, offset, length),
        width, height, components, bitsPerComponent, predictor.predictor(),
        predictor.colors(), predictor.bitsPerComponent(), predictor.columns());
    // A null stream from the engine means it refused the parameters, which becomes an empty
    // result.
    return decoder == null ? Optional.empty() : Optional.of(new RowDecoder(decoder));
  }
}
