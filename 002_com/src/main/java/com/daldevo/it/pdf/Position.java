package com.daldevo.it.pdf;

/**
 * A place in variable text: the block (paragraph), the line in it and the item (character) on
 * that line. An index of -1 stands for the place before the first item; every field starts at -1.
 */
public final class Position implements Comparable<Position> {

    public int block = -1;
    public int line = -1;
    public int index = -1;

    public Position() {
    }

    public Position(int block, int line, int index) {
        this.block = block;
        this.line = line;
        this.index = index;
    }

    public Position copy() {
        return new Position(block, line, index);
    }

    /** Orders by block, then line; the item does not count, so places on one line compare equal. */
    @Override
    public int compareTo(Position other) {
        if (block != other.block) {
            return Integer.compare(block, other.block);
        }
        return Integer.compare(line, other.line);
    }

    /** True when this place comes after the other: by block, then item. */
    public boolean isAfter(Position other) {
        return compareItems(other) > 0;
    }

    public boolean isBefore(Position other) {
        return compareItems(other) < 0;
    }

    private int compareItems(Position other) {
        if (block != other.block) {
            return Integer.compare(block, other.block);
        }
        return Integer.compare(index, other.index);
    }
}
