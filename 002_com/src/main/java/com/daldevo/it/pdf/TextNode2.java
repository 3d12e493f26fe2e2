package com.daldevo.it.pdf;

/**
 * Text node. CHAR_DATA nodes are also treated as text by isText and asText.
 */
public class TextNode2 extends XmlNode {

    private Chars text;

    public TextNode2(Chars text) {
        this.text = text;
    }

    @Override
    public NodeType self() {
        return NodeType.TEXT;
    }

    @Override
    public XmlNode copy() {
        // The copy shares the same Chars instance.
        return new TextNode2(text);
    }

    public final Chars getText() {
        return text;
    }

    public static boolean isText(XmlNode node) {
        NodeType type = node.self();
        return type == NodeType.TEXT || type == NodeType.CHAR_DATA;
    }

    public static TextNode2 asText(XmlNode node) {
        return node != null && isText(node) ? (TextNode2) node : null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
