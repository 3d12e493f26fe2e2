package com.daldevo.it.pdf;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.OptionalInt;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * XML element node.
 */
public final class ElementNode extends XmlNode {
   private final Chars qName;
   /**
    * The TreeMap also uses this comparator for key equality. Lookups match names by content order,
    * not by Chars.equals. A null name fails here.
    */
   private static final Comparator<Chars> NAME_ORDER =
         (first, second) -> first.view().compareTo(second.view());
   private final SortedMap<Chars, Chars> attributes = new TreeMap<>(NAME_ORDER);

   /**
    * Creates an element node.
    *
    * @param qName the qualified name
    */
   public ElementNode(Chars qName) {
      this.qName = qName;
   }

   @Override
   public NodeType self() {
      return NodeType.ELEMENT;
   }

   @Override
   public XmlNode copy() {
      ElementNode result = new ElementNode(qName);
      // Attribute entries are copied, but the name and value objects are shared.
      result.attributes.putAll(attributes);
      // Only text children are carried over to the copy.
      for (XmlNode n = firstChild(); n != null; n = n.nextSibling()) {
         // Matches TEXT only, so CHAR_DATA children are skipped as well.
         if (n.self() == NodeType.TEXT) {
            result.appendChild(n.copy());
         }
      }
      return result;
   }

   /**
    * Returns the qualified name.
    *
    * @return the qualified name
    */
   public Chars getQName() {
      return qName;
   }

   /**
    * Returns a read-only attribute map.
    *
    * @return the attributes
    */
   public Map<Chars, Chars> getAttributes() {
      // A live read-only view; later setAttribute calls show through it.
      return Collections.unmodifiableSortedMap(attributes);
   }

   /**
    * Tests whether an attribute exists.
    *
    * @param name the attribute name
    * @return whether the attribute exists
    */
   public boolean hasAttribute(Chars name) {
      return attributes.containsKey(name);
   }

   /**
    * Returns an attribute value.
    *
    * @param name the attribute name
    * @return the value, or an empty string when missing
    */
   public Chars getAttribute(Chars name) {
      Chars value = attributes.get(name);
      // A missing attribute and an empty value look the same; use hasAttribute to tell them apart.
      return value != null ? value : Chars.EMPTY;
   }

   /**
    * Sets an attribute value.
    *
    * @param name the attribute name
    * @param value the attribute value
    */
   public void setAttribute(Chars name, Chars value) {
      // Setting an existing name replaces its value.
      attributes.put(name, value);
   }

   /**
    * Returns the local name.
    *
    * @return the local name
    */
   public Chars getLocalName() {
      OptionalInt colon = qName.indexOf(':');
      // Splits at the first colon. A name with no colon is its own local name.
      return colon.isPresent() ? qName.tail(colon.getAsInt() + 1) : qName;
   }

   /**
    * Returns the namespace prefix.
    *
    * @return the prefix, or an empty string
    */
   public Chars getPrefix() {
      OptionalInt colon = qName.indexOf(':');
      return colon.isPresent() ? qName.head(colon.getAsInt()) : Chars.EMPTY;
   }

   /**
    * Resolves the namespace URI for this element.
    *
    * @return the namespace URI, or an empty string
    */
   public Chars lookupNamespaceUri() {
      // Builds "xmlns" for unprefixed elements, else "xmlns:" plus the prefix.
      WideStringBuilder builder = new WideStringBuilder(Chars.ofString("xmlns"));
      Chars prefix = getPrefix();
      if (!prefix.isEmpty()) {
         builder.appendView(StringView.ofString(":"));
         builder.appendString(prefix);
      }
      Chars xmlnsName = builder.toText();
      // Walks up the ancestors and stops at the first parent that is not an element. The nearest
      // declaration wins.
      for (XmlNode n = this; n != null && n.self() == NodeType.ELEMENT; n = n.parent()) {
         ElementNode e = (ElementNode) n;
         if (e.hasAttribute(xmlnsName)) {
            return e.getAttribute(xmlnsName);
         }
      }
      return Chars.EMPTY;
   }

   /**
    * Returns the concatenated text content.
    *
    * @return the text content
    */
   public Chars getTextContent() {
      WideStringBuilder builder = new WideStringBuilder();
      for (XmlNode n = firstChild(); n != null; n = n.nextSibling()) {
         // Only direct children count, and only those asText accepts; grandchildren are not
         // visited.
         TextNode t = TextNode.asText(n);
         if (t != null) {
            builder.appendString(t.getText());
         }
      }
      return builder.toText();
   }

   /**
    * Casts a node to an element node.
    *
    * @param n the node
    * @return the element node, or {@code null}
    */
   public static ElementNode asElement(XmlNode n) {
      return n != null && n.self() == NodeType.ELEMENT ? (ElementNode) n : null;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return copy();
   }
}
