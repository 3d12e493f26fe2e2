package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * XML processing instruction node.
 */
public final class InstructionNode extends XmlNode {
   private final Chars name;
   /**
    * Kept in insertion order; duplicates stay.
    */
   private final List<Chars> data = new ArrayList<>();

   /**
    * Creates an instruction node.
    *
    * @param name the instruction name
    */
   public InstructionNode(Chars name) {
      this.name = name;
   }

   @Override
   public NodeType self() {
      return NodeType.INSTRUCTION;
   }

   @Override
   public XmlNode copy() {
      InstructionNode result = new InstructionNode(name);
      // The copy gets its own list, so later addData on either node does not affect the other. The
      // Chars values are shared.
      result.data.addAll(data);
      return result;
   }

   /**
    * Adds instruction data.
    *
    * @param value the data value
    */
   public void addData(Chars value) {
      data.add(value);
   }

   /**
    * Casts a node to an instruction node.
    *
    * @param n the node
    * @return the instruction node, or {@code null}
    */
   public static InstructionNode asInstruction(XmlNode n) {
      // Null or any other node type yields null rather than an exception.
      return n != null && n.self() == NodeType.INSTRUCTION ? (InstructionNode) n : null;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return copy();
   }
}
