package xss.it.pdf.document;

import com.daldevo.it.pdf.LayerSupport;
import com.daldevo.it.pdf.LicenseErrors;
import com.daldevo.it.pdf.PdfDictionary;
import com.daldevo.it.pdf.CoreDocument;

import java.util.function.IntConsumer;

/**
 * An optional-content layer: a group of content that viewers show or hide as a whole.
 */
public final class PdfLayer {

  private final CoreDocument document;
  private final PdfDictionary ocg;
  private final java.util.function.IntConsumer edits;

  static {
    // This runs when the class is initialized. It lets LayerSupport build layers and reach their
    // group without a public constructor.
    registerAccessors();
  }

  private PdfLayer(CoreDocument document, PdfDictionary ocg,
      java.util.function.IntConsumer edits) {
    this.document = document;
    this.ocg = ocg;
    this.edits = edits;
  }

  /** Registers the callbacks each layer is built with. */
  private static void registerAccessors() {
    // The factory gets the document, the group and the edits callback, in the same order as the
    // constructor.
    LayerSupport.setLayerFactory(PdfLayer::new);
    LayerSupport.setGroupResolver(layer -> layer.ocg);
  }

  /** The layer's name. */
  public String name() {
    return LayerSupport.layerName(ocg);
  }

  /**
   * Whether the layer is shown.
   *
   * @return the layer's visibility.
   */
  public boolean visible() {
    // Visibility is looked up through the document each time and is not cached in the layer.
    return LayerSupport.isLayerVisible(document, ocg);
  }

  /**
   * Sets whether the layer is shown.
   *
   * @param visible the visibility to give the layer.
   */
  public void setVisible(boolean visible) {
    throw LicenseErrors.licenseException("PdfLayer.setVisible");
  }

  @Override
  public String toString() {
    // This calls name() and visible(), so it reads the document too.
    return "PdfLayer[" + name() + ", visible=" + visible() + "]";
  }
}
