/*
 * The CID Type 1 driver's name for FtVector (GlyphInfo's glyph offset); one and the same value.
 */
package com.daldevo.it.font;

public final class Point extends FtVector {
}
