package xss.it.imgcodecs.filter;

/**
 * Predictor parameters shared by FlateDecode and LZWDecode. Every value is
 * passed to the engine as-is.
 *
 * @param predictor        the predictor code; 1 = none
 * @param colors           colors per sample
 * @param bitsPerComponent bits per color component
 * @param columns          values per row
 */
public record Predictor(int predictor, int colors, int bitsPerComponent, int columns) {

  /** The no-predictor defaults. */
  public static final Predictor NONE = new Predictor(1, 1, 8, 1);
}
