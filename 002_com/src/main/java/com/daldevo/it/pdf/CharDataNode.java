package com.daldevo.it.pdf;

/**
 * XML character-data node.
 */
public final class CharDataNode extends TextNode {
   /**
    * Creates a character-data node.
    *
    * @param text the data
    */
   public CharDataNode(Chars text) {
      super(text);
   }

   @Override
   public NodeType self() {
      return NodeType.CHAR_DATA;
   }

   @Override
   public XmlNode copy() {
      // The copy holds the same text and no tree links of this node.
      return new CharDataNode(getText());
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return copy();
   }
}
