package com.daldevo.it.codec;

/**
 * A group of {@link Tile} entries.
 */
public final class TileGroup {

    public int rows;

    public int columns;

    /**
     * Nothing here ties tileCount to tiles.length or to rows times columns.
     */
    public int tileCount;

    public Tile[] tiles;
}
