package xss.it.imgcodecs.filter;

/**
 * Predicate asked during a row seek whether decoding should pause.
 */
@FunctionalInterface
public interface PauseIndicator {

  /**
   * @return whether decoding should stop at the next boundary
   */
  boolean needToPauseNow();
}
