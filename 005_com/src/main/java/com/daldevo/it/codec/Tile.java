package com.daldevo.it.codec;

/**
 * One tile entry of a {@link TileGroup}.
 */
public final class Tile {

    /** The tile index, {@code -1} when unset. */
    public int index = -1;

    /**
     * Defaults to 0, unlike index, which starts at -1.
     */
    public int x;

    public int y;

    public int size;
}
