package com.daldevo.it.codec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Table pairs loaded once from {@code scan_tables.bin}.
 *
 * <p>A 19 × 16 grid maps each entry to a pair of tables; entries that name the
 * same two tables share one pair object.
 */
public final class ScanTables {


    public static final int KIND_ZERO       = 0;
    public static final int KIND_ONE        = 1;
    public static final int KIND_TWO        = 2;
    public static final int KIND_THREE      = 3;
    public static final int KIND_FOUR       = 4;
    public static final int KIND_FIVE       = 5;

    public static final int KIND_DEFAULT   = 2;

    /** A pair of tables from {@code scan_tables.bin}. */
    public static final class TablePair {
        public final short[] primary;
        public final short[] secondary;
        TablePair(short[] p, short[] s) { primary = p; secondary = s; }
    }

    /** 19 × 16 grid of table pairs. */
    public static final TablePair[][] TABLE_GRID = loadScanTables();

    private ScanTables() {}

    // ============================================================
    // Scan-table blob loader
    // ============================================================

    private static TablePair[][] loadScanTables() {
        short[][] raw = new short[ScanTableIndex.tables.length][];
        // Runs during class initialization, so any failure here surfaces as
        // ExceptionInInitializerError.
        try (InputStream in = ScanTables.class.getResourceAsStream("scan_tables.bin")) {
            if (in == null) {
                throw new UncheckedIOException(new IOException("missing resource: scan_tables.bin"));
            }
            DataInputStream data = new DataInputStream(in);
            int start = 0;
            for (int i = 0; i < raw.length; i++) {
                // Tables must be stored back to back in index order; each offset has to equal the
                // running total of earlier lengths.
                if (ScanTableIndex.offsets[i] != start) {
                    throw new UncheckedIOException(new IOException("scan_tables.bin index is inconsistent"));
                }
                short[] table = new short[ScanTableIndex.lengths[i]];
                // readShort is big-endian and throws EOFException on a short file, which is then
                // wrapped below.
                for (int j = 0; j < table.length; j++) table[j] = data.readShort();
                raw[i] = table;
                start += table.length;
            }
            // The blob must hold exactly 20064 shorts with no trailing byte.
            if (start != 20064 || data.read() != -1) {
                throw new UncheckedIOException(new IOException("scan_tables.bin has the wrong length"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        TablePair[][] grid = new TablePair[19][16];
        // Rows are allocated lazily per first index, so each distinct (first, second) pair gets
        // exactly one TablePair.
        TablePair[][] deduped = new TablePair[raw.length][];
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                short first = ScanTableIndex.pairs[i][j][0];
                short second = ScanTableIndex.pairs[i][j][1];
                if (deduped[first] == null) {
                    deduped[first] = new TablePair[raw.length];
                }
                if (deduped[first][second] == null) {
                    deduped[first][second] = new TablePair(raw[first], raw[second]);
                }
                grid[i][j] = deduped[first][second];
            }
        }
        return grid;
    }

    // ============================================================
    // Public lookup
    // ============================================================

    /**
     * Lookup of the table pair for {@code (typeClass, txSize)}.
     * @param typeClass row index in [0, 18]
     * @param txSize column index in [0, 15]
     * @return precomputed table pair
     */
    public static TablePair lookupTable(int typeClass, int txSize) {
        // Out-of-range indices throw ArrayIndexOutOfBoundsException. Returned pairs are shared by
        // every cell naming the same tables, so writing to their arrays changes every lookup that
        // reaches them.
        return TABLE_GRID[typeClass][txSize];
    }

    /** Alias for {@link #lookupTable}. */
    public static TablePair findTable(int typeClass, int txSize) {
        return lookupTable(typeClass, txSize);
    }
}
