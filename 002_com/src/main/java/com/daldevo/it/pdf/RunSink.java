package com.daldevo.it.pdf;

/**
 * The writing side of a coverage row as the {@link Rasterizer} fills it: single cells, spans of
 * one coverage value, the row number, and a restart for the next row.
 */
public interface RunSink {

    /** Coverage {@code value} for the pixel at {@code position}. */
    void putByte(int position, int value);

    /** Coverage {@code value} for {@code count} pixels starting at {@code position}. */
    void fill(int position, int count, int value);

    /** Marks the row the written runs belong to. */
    void setRow(int row);

    /** Drops the runs, keeping the storage, before the next row is written. */
    void clear();

    /** The number of runs written since the last clear. */
    int getRunIndex();
}
