/*
 * Mutable frame record: dimensions, alpha flag, tile array and block-context array.
 */
package com.daldevo.it.codec;

public final class FrameState {
    public int width;
    public int height;
    public boolean hasAlpha;
    public TileInfo[] tiles;
    public BlockContext[] segments;
}
