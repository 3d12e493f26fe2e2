package xss.it.imgcodecs.filter;

/**
 * CCITT Group 3/4 filter parameters.
 *
 * @param k                the K parameter selecting the CCITT mode
 * @param endOfLine        whether rows carry EOL markers
 * @param encodedByteAlign whether rows are byte-aligned
 * @param blackIs1         whether 1 bits decode as black
 * @param columns          the image width in pixels
 * @param rows             the image row count
 */
public record FaxParams(
    int k,
    boolean endOfLine,
    boolean encodedByteAlign,
    boolean blackIs1,
    int columns,
    int rows) {

  /** All defaults: K=0, no EOL, no byte alignment, 1728 columns, 0 rows. */
  public static final FaxParams DEFAULT =
      new FaxParams(0, false, false, false, 1728, 0);
}
