package xss.it.imgcodecs.jpx;

import com.daldevo.it.codec.JpxCodec;

import java.util.Optional;

import xss.it.imgcodecs.ImageArgumentException;

/**
 * Step-by-step JPEG 2000 decoding: open, read the header, decode, then
 * fetch the image.
 */
public final class JpxDecoder {

  /** The color-handling option. */
  public enum ColorSpaceOption {
    /** No color handling. */
    NONE(JpxCodec.ColorMode.NONE),
    /** Normal color handling. */
    NORMAL(JpxCodec.ColorMode.NORMAL),
    /** Indexed color handling. */
    INDEXED(JpxCodec.ColorMode.INDEXED);

    final JpxCodec.ColorMode mode;

    ColorSpaceOption(JpxCodec.ColorMode mode) {
      this.mode = mode;
    }
  }

  private final JpxCodec decoder;

  private JpxDecoder(JpxCodec decoder) {
    this.decoder = decoder;
  }

  /**
   * Opens one JPEG 2000 stream.
   *
   * @param data the stream bytes; non-null
   * @param option how colors are interpreted; non-null
   * @param reduce the resolution-discard level, non-negative
   * @return the opened decoder, or empty when the engine cannot open it
   * @throws ImageArgumentException if {@code data} or {@code option} is
   *                                null, or {@code reduce} is negative
   */
  public static Optional<JpxDecoder> open(byte[] data, ColorSpaceOption option, int reduce) {
    // Both required arguments are checked before reduce, so a null wins over a negative reduce.
    if (data == null || option == null) {
      throw new ImageArgumentException("data and option are required");
    }
    if (reduce < 0) {
      throw new ImageArgumentException("reduce is negative: " + reduce);
    }
    // A fresh codec is made per open. When open fails it is dropped and empty is returned.
    JpxCodec codec = new JpxCodec();
    return codec.open(data, option.mode, reduce)
        ? Optional.of(new JpxDecoder(codec))
        : Optional.empty();
  }

  /** @return the image header, or empty on failure */
  public Optional<JpxInfo> info() {
    // A null header from the engine becomes empty rather than an exception.
    JpxCodec.Header header = decoder.readInfo();
    return header == null
        ? Optional.empty()
        : Optional.of(new JpxInfo(header.width(), header.height(),
            header.channels(), JpxColorSpace.fromCodec(header.colorSpace())));
  }

  /** @return whether the pixels decoded */
  public boolean decode() {
    return decoder.decode();
  }

  /** @return the decoded image, or null when the engine has none */
  public JpxImage image() {
    // Each call builds a new JpxImage wrapper, and a null engine image stays null rather than
    // becoming empty.
    return decoder.getImage() == null ? null : new JpxImage(decoder.getImage());
  }
}
