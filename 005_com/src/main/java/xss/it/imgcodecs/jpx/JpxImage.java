package xss.it.imgcodecs.jpx;

import com.daldevo.it.codec.ImageInfo;

import xss.it.imgcodecs.ImageArgumentException;

/**
 * The decoded image model.
 */
public final class JpxImage {

  private final ImageInfo image;
  private final JpxComponent[] components;

  JpxImage(ImageInfo image) {
    this.image = image;
    // The count is the smaller of the declared count and the array length. A declared count of 4
    // with 3 entries gives 3, and a null array gives 0.
    int count = image.components == null
        ? 0 : Math.min(image.componentCount, image.components.length);
    this.components = new JpxComponent[count];
    for (int index = 0; index < count; index++) {
      components[index] = new JpxComponent(image.components[index]);
    }
  }

  /** @return the number of components the image carries */
  public int componentCount() { return components.length; }

  /**
   * @param index the component index, 0-based within
   *              {@link #componentCount()}
   * @return the component
   * @throws ImageArgumentException if {@code index} is outside
   *                                0..{@link #componentCount()} - 1
   */
  public JpxComponent component(int index) {
    // The index is bounded by the wrapped count, not by the engine's declared componentCount.
    if (index < 0 || index >= components.length) {
      throw new ImageArgumentException(
          "component " + index + " is out of range 0.." + (components.length - 1));
    }
    return components[index];
  }

  /** @return the image colorspace */
  public JpxColorSpace colorSpace() { return JpxColorSpace.fromCodec(image.colorSpace); }
}
