package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import xss.it.pdf.document.PdfLayer;

/** Access to the optional-content groups of a document as
 *  {@link PdfLayer}s. The layer side registers the factory and the
 *  group resolver; when none is registered yet, {@link PdfLayer} is
 *  initialised through {@link ClassInitializer} first. */
public final class LayerSupport {

  // ── Optional-content keys of the catalog.
  private static final PdfKey OC_PROPERTIES_KEY = PdfKey.of("OCProperties");
  private static final PdfKey OCGS_KEY          = PdfKey.of("OCGs");
  private static final PdfKey D_KEY             = PdfKey.of("D");
  private static final PdfKey ON_KEY            = PdfKey.of("ON");
  private static final PdfKey OFF_KEY           = PdfKey.of("OFF");
  private static final PdfKey NAME_KEY          = PdfKey.of("Name");
  private static final PdfKey TYPE_KEY          = PdfKey.of("Type");
  private static final PdfKey ORDER_KEY         = PdfKey.of("Order");

  private static LayerFactory layerFactory;
  private static GroupResolver groupResolver;

  public static void setLayerFactory(LayerFactory factory) {
    LayerSupport.layerFactory = factory;
  }

  public static void setGroupResolver(GroupResolver resolver) {
    LayerSupport.groupResolver = resolver;
  }

  /** Returns the optional-content group dictionary behind {@code layer}. */
  public static PdfDictionary layerGroup(PdfLayer layer) {
    if (groupResolver == null) {
      // Initialising the layer class is expected to register the resolver before it is used below.
      ClassInitializer.initializeClass(PdfLayer.class);
    }
    return groupResolver.groupOf(layer);
  }

  /** Creates a {@link PdfLayer} for each group listed under
   *  {@code /OCProperties /OCGs}; returns an empty list when there are none. */
  public static java.util.List<PdfLayer> listLayers(
      CoreDocument doc, java.util.function.IntConsumer refInserter) {
    if (LayerSupport.layerFactory == null) {
      // The factory must be registered by this initialisation, because the loop below calls it
      // without a further check.
      ClassInitializer.initializeClass(PdfLayer.class);
    }
    // The list is created before the lookup, so callers get an empty list and never null.
    List<PdfLayer> layers = new ArrayList<>();
    PdfArray ocgs = ocgArray(doc);
    if (ocgs == null) {
      return layers;
    }
    for (int i = 0; i < ocgs.size(); i++) {
      PdfDictionary group = ocgs.getDictionary(i);
      // Entries that are not dictionaries are skipped, so the result can be shorter than the OCGs
      // array.
      if (group != null) {
        // The same refInserter is handed to every layer.
        layers.add(LayerSupport.layerFactory.create(doc, group, refInserter));
      }
    }
    return layers;
  }

  public static String layerName(PdfDictionary layerDict) {
    // A null dictionary yields an empty name.
    return layerDict == null ? "" : layerDict.getString(NAME_KEY).toString();
  }

  public static boolean isLayerVisible(CoreDocument doc, PdfDictionary layerDict) {
    // A new visibility evaluator is built for each call.
    return new OptionalContent(doc).isVisible(layerDict);
  }

  private static PdfArray ocgArray(CoreDocument doc) {
    PdfDictionary ocProperties = ocProperties(doc);
    // A null document, catalog, OCProperties or OCGs all give null here.
    return ocProperties == null ? null : ocProperties.getArray(OCGS_KEY);
  }

  private static PdfDictionary ocProperties(CoreDocument doc) {
    if (doc == null) {
      return null;
    }
    PdfDictionary catalog = doc.getCatalog();
    return catalog == null ? null : catalog.getDictionary(OC_PROPERTIES_KEY);
  }

  public interface LayerFactory {
    PdfLayer create(CoreDocument doc, PdfDictionary groupDict, IntConsumer refInserter);
  }

  public interface GroupResolver {
    PdfDictionary groupOf(PdfLayer layer);
  }
}
