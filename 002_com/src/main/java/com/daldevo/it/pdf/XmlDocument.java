package com.daldevo.it.pdf;

/**
 * XML document with one synthetic root element.
 */
public final class XmlDocument {
   /**
    * Each document gets its own root element, named root, and never replaces it.
    */
   private final ElementNode root = new ElementNode(Chars.ofString("root"));

   /**
    * Returns the synthetic root element.
    *
    * @return the root element
    */
   public ElementNode getRoot() {
      return root;
   }
}
