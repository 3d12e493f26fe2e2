/*
 * Wraps a link annotation dictionary and reads its Rect, Dest and A entries on demand. The
 * no-argument form holds a null dictionary and is what LinkFinder returns when no link is hit;
 * getDictionary returns null for it.
 */
package com.daldevo.it.pdf;

public final class LinkAnnotation {
  private static final PdfKey rectKey = PdfKey.of("Rect");
  private static final PdfKey destKey = PdfKey.of("Dest");
  private static final PdfKey actionKey = PdfKey.of("A");

  private final PdfDictionary dictionary;

  public LinkAnnotation() {
    this.dictionary = null;
  }

  public LinkAnnotation(PdfDictionary dictionary) {
    this.dictionary = dictionary;
  }

  public PdfDictionary getDictionary() {
    return dictionary;
    }

  public FloatRect2 getRect() {
    return dictionary.getRectangle(rectKey);
    }

  public DestinationAction getDestination(CoreDocument doc) {
    // Dest is read as a direct value before DestinationAction parses it.
    return DestinationAction.fromObject(doc, dictionary.getDirectValue(destKey));
    }

  /** Returns the action for this annotation. */
  public Action getAction() {
    return new Action(dictionary.getDictionary(actionKey));
  }
}
