package com.daldevo.it.pdf;

/**
 * One character of variable text: its code, the index of the font that shows it, its place on the
 * line and the extra space after it.
 */
public final class LayoutItem {

    public char code;
    public int font;
    public float x;
    public float y;
    public float spacing;
    public boolean rightToLeft;

    public LayoutItem(char code, int font) {
        this.code = code;
        this.font = font;
    }

    public LayoutItem(LayoutItem other) {
        this.code = other.code;
        this.font = other.font;
        this.x = other.x;
        this.y = other.y;
        this.spacing = other.spacing;
        this.rightToLeft = other.rightToLeft;
    }
}
