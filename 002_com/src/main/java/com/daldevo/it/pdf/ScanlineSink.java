package com.daldevo.it.pdf;

/**
 * Receives the coverage rows that {@link ScanlineRenderer} sweeps out of a {@link Rasterizer}.
 * Each call to {@link #compose} carries one row: its y in the buffer row and its runs in
 * {@link RunBuffer#getRun} slots 1 to {@link RunBuffer#getRunIndex}.
 */
public interface ScanlineSink {

    /** Called before the row is composed. */
    void onRowStart(int row);

    /** Writes one swept row. */
    void compose(RunBuffer buffer);
}
