/*
 * Mutable per-glyph record. GlyphLoader reads its bounds matrix, offset and charstring offset
 * through FontHeader.records.
 */
package com.daldevo.it.font;

public final class GlyphInfo {
    public final Metrics metrics = new Metrics();
    public int size;
    public int bytes;
    public int lsb;
    public int advance;
    public int pointCount;
    public int sideBearing;
    public final Matrix bounds = new Matrix(0,0,0,0);
    public final Point  offset = new Point();
    public int flags;
    public long timestamp;
    public int extra;
}
