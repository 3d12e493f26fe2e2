/*
 * Leaf XML node holding one run of character text. isText also accepts CHAR_DATA nodes, and asText
 * returns null for a null or non-text node. copy and clone both return a new node that shares the
 * same Chars.
 */
package com.daldevo.it.pdf;

public class TextNode extends XmlNode {

    private Chars text;

    public TextNode(Chars text) {
        this.text = text;
    }

    @Override
    public NodeType self() {
        return NodeType.TEXT;
    }

    @Override
    public XmlNode copy() {
        return new TextNode(text);
    }

    public final Chars getText() {
        return text;
    }

    public static boolean isText(XmlNode node) {
        NodeType type = node.self();
        return type == NodeType.TEXT || type == NodeType.CHAR_DATA;
    }

    public static TextNode asText(XmlNode node) {
        return node != null && isText(node) ? (TextNode) node : null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
