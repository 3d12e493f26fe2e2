package xss.it.pdf.text;

import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.geom.PdfRect;

/**
 * Immutable: every setter returns a new instance, so the shared DEFAULTS can be handed out without
 * copying.
 */
public final class PdfTableOptions {

    /**
     * A null area means the whole page. Both detection paths start on, and both minimums start at
     * 2.
     */
    private static final PdfTableOptions DEFAULTS =
            new PdfTableOptions(true, true, null, 2, 2);

    private final boolean ruled;
    private final boolean aligned;
    private final PdfRect area;
    private final int minRows;
    private final int minColumns;

    private PdfTableOptions(boolean ruled, boolean aligned, PdfRect area,
                            int minRows, int minColumns) {
        this.ruled = ruled;
        this.aligned = aligned;
        this.area = area;
        this.minRows = minRows;
        this.minColumns = minColumns;
    }

    /** The defaults: both paths on, the whole page, at least 2 by 2. */
    public static PdfTableOptions defaults() {
        return DEFAULTS;
    }

    /** Turns the ruled line detection on or off. On by default. */
    public PdfTableOptions ruled(boolean on) {
        return new PdfTableOptions(on, aligned, area, minRows, minColumns);
    }

    /** Turns the column alignment detection on or off. On by default. */
    public PdfTableOptions aligned(boolean on) {
        return new PdfTableOptions(ruled, on, area, minRows, minColumns);
    }

    /** Restricts detection to one rectangle of the page, or {@code null} for the whole page. */
    public PdfTableOptions area(PdfRect region) {
        // The region is stored as given and is not checked. Passing null restores whole-page
        // detection.
        return new PdfTableOptions(ruled, aligned, region, minRows, minColumns);
    }

    /** Discards a found table with fewer rows than this. Default 2. */
    public PdfTableOptions minRows(int rows) {
        // One is the smallest allowed minimum. Zero or negative counts are rejected, not treated
        // as no limit.
        if (rows < 1) {
            throw new PdfArgumentException("minRows " + rows);
        }
        return new PdfTableOptions(ruled, aligned, area, rows, minColumns);
    }

    /** Discards a found table with fewer columns than this. Default 2. */
    public PdfTableOptions minColumns(int columns) {
        if (columns < 1) {
            throw new PdfArgumentException("minColumns " + columns);
        }
        return new PdfTableOptions(ruled, aligned, area, minRows, columns);
    }

    /** Returns whether the ruled line detection is on. */
    public boolean ruled() {
        return ruled;
    }

    /** Returns whether the column alignment detection is on. */
    public boolean aligned() {
        return aligned;
    }

    /** Returns the detection region, or {@code null} for the whole page. */
    public PdfRect area() {
        return area;
    }

    /** Returns the minimum number of rows a found table may have. */
    public int minRows() {
        return minRows;
    }

    /** Returns the minimum number of columns a found table may have. */
    public int minColumns() {
        return minColumns;
    }
}
