package com.daldevo.it.pdf;

/**
 * A change to a field's widgets that a script made while the form could not take it, kept to be
 * applied later. The field is named by its full name and the widget index (-1 for all).
 */
public final class PendingChange {

    /** Which property changes. */
    public enum Kind {
        FP_BORDERSTYLE, FP_CURRENTVALUEINDICES, FP_DISPLAY, FP_HIDDEN, FP_LINEWIDTH, FP_RECT, FP_VALUE
    }

    public final Kind kind;
    public final int index;
    public final Chars name;
    public int intValue;
    public boolean boolValue;
    public PdfKey borderStyle;
    public FloatRect2 rect;
    public int[] indices;
    public Chars[] values;

    public PendingChange(Kind kind, int index, Chars name) {
        this.kind = kind;
        this.index = index;
        this.name = name;
    }
}
