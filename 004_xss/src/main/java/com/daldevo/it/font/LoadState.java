/*
 * Per-load decoder flags and scale factors, which GlyphLoader sets and reads.
 */
package com.daldevo.it.font;

public final class LoadState extends GlyphLoadContext {
    public boolean horizontal;
    public boolean vertical;
    public int scaleX;
    public int scaleY;
}
