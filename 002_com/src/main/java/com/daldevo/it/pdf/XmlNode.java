package com.daldevo.it.pdf;

/**
 * Node in a document tree.
 */
public abstract class XmlNode extends TreeNode<XmlNode> {
   /**
    * Only subclasses create nodes, each reporting its kind through self().
    */
   protected XmlNode() {
   }

   /**
    * Returns the concrete node type.
    *
    * @return the concrete node type
    */
   public abstract NodeType self();

   /**
    * Creates a copy of this node.
    *
    * @return the copy
    */
   public abstract XmlNode copy();

   @Override
   public Object clone() throws CloneNotSupportedException {
      // Never calls Object.clone, so no CloneNotSupportedException arises and Cloneable is not
      // needed.
      return copy();
   }

   /**
    * Identifies a node implementation.
    */
   public enum NodeType {
      /** Instruction. */
      INSTRUCTION,
      /** Element. */
      ELEMENT,
      /** Text. */
      TEXT,
      /** Character data. */
      CHAR_DATA
   }
}
