package xss.it.imgcodecs.jpx;

import com.daldevo.it.codec.ImageComponent;

/**
 * One decoded component (band) of one {@link JpxImage}.
 */
public final class JpxComponent {

  private final ImageComponent component;

  /**
   * This wraps the engine component without copying, so the accessors read its current fields.
   */
  JpxComponent(ImageComponent comp) {
    component = comp;
  }

  /** @return the component grid width */
  public int width() { return component.width; }

  /** @return the component grid height */
  public int height() { return component.height; }

  /** @return the component precision in bits */
  public int precision() { return component.precision; }

  /** @return whether the samples are signed */
  public boolean signed() { return component.signedFlag != 0; }

  /** @return the component's horizontal sub-sampling factor */
  public int dx() { return component.dx; }

  /** @return the component's vertical sub-sampling factor */
  public int dy() { return component.dy; }

  /**
   * @param index the sample index
   * @return that sample
   */
  public int sample(int index) { return component.samples[index]; }

  /** @return a copy of the sample array, empty when null */
  public int[] samples() {
    // The clone keeps callers from altering the engine's array, and a null array becomes an empty
    // one.
    return component.samples == null ? new int[0] : component.samples.clone();
  }
}
