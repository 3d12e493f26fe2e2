package xss.it.imgcodecs.filter;

/**
 * The result of a one-shot decode call. Failure is
 * {@link #bytesConsumed} {@code == }{@link #INVALID}.
 *
 * @param data          the decoded bytes
 * @param bytesConsumed the number of input bytes read, or {@link #INVALID}
 *                      on failure
 */
public record FilterResult(byte[] data, int bytesConsumed) {

  /** {@link #bytesConsumed} value marking failure. */
  public static final int INVALID = -1;

  /**
   * @return whether the decode succeeded
   */
  public boolean succeeded() {
    // Only the -1 sentinel means failure. A result with zero bytes consumed still counts as
    // success.
    return bytesConsumed != INVALID;
  }
}
