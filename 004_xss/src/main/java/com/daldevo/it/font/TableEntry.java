/*
 * One record of an sfnt table directory: where the table starts in the font bytes and how long
 * it is.
 */
package com.daldevo.it.font;

public final class TableEntry {
    public final int offset;
    public final int length;

    TableEntry(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }
}
