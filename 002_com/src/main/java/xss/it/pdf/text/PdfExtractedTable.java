package xss.it.pdf.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.geom.PdfRect;

/**
 * Immutable once built. Edges are cloned on the way in and out, the cell list cannot be modified,
 * and every grid slot is covered by exactly one cell.
 */
public final class PdfExtractedTable {

    /** Which detection path produced the table. */
    public enum Kind {
        /** Found from ruling lines. */
        RULED,

        /** Reconstructed from text alignment. */
        ALIGNED
    }

    private final Kind kind;
    private final float[] columnEdges;
    private final float[] rowEdges;
    private final List<PdfExtractedCell> cells;

    /*
     * The expanded grid. grid[r * columnCount + c] is the cell covering that slot.
     * Slots with the default span of 1 hold distinct cells; merged slots share one.
     */
    private final PdfExtractedCell[] grid;

    /**
     * Creates a table from its detected geometry and cells.
     *
     * @param kind        the detection path
     * @param columnEdges the column boundaries, ascending; {@code columnCount + 1}
     *                    values
     * @param rowEdges    the row boundaries, ascending;
     *                    {@code rowCount + 1} values
     * @param cells       the cells; spans must be in range and must not overlap
     * @throws PdfArgumentException when any argument is {@code null}, the edges are
     *                              not strictly ascending or the grid is too large,
     *                              a span reaches outside the grid, two cells
     *                              cover the same slot, or a slot is left uncovered
     */
    public PdfExtractedTable(Kind kind, float[] columnEdges, float[] rowEdges,
                             List<PdfExtractedCell> cells) {
        if (kind == null || cells == null) {
            throw new PdfArgumentException("kind and cells must not be null");
        }
        this.kind = kind;
        this.columnEdges = validateEdges(columnEdges, "columnEdges");
        this.rowEdges = validateEdges(rowEdges, "rowEdges");

        // Copying first means later changes to the caller's list cannot reach this table.
        List<PdfExtractedCell> copy = new ArrayList<>(cells);
        // Checked before sorting, because the comparator would throw a NullPointerException on a
        // null cell instead of this argument exception.
        if (copy.contains(null)) {
            throw new PdfArgumentException("cells must not contain null");
        }
        // Top-left first, row by row.
        copy.sort((a, b) -> a.row() != b.row()
                ? Integer.compare(a.row(), b.row())
                : Integer.compare(a.column(), b.column()));
        this.cells = Collections.unmodifiableList(copy);

        int rows = this.rowEdges.length - 1;
        int cols = this.columnEdges.length - 1;
        // Multiplying as long keeps the product from wrapping, so an oversized grid is rejected
        // here instead of allocating an array of the wrong size.
        if ((long) rows * cols > Integer.MAX_VALUE - 8) {
            throw new PdfArgumentException("a " + rows + "x" + cols + " grid is too large");
        }
        // Cannot overflow after the check above. Each slot starts null and is filled below.
        grid = new PdfExtractedCell[rows * cols];

        for (PdfExtractedCell cell : copy) {
            // The long casts stop row + rowSpan from wrapping to a negative sum that would pass
            // this check.
            if ((long) cell.row() + cell.rowSpan() > rows
                    || (long) cell.column() + cell.columnSpan() > cols) {
                throw new PdfArgumentException("cell outside the " + rows + "x" + cols
                        + " grid: " + cell);
            }
            for (int r = cell.row(); r < cell.row() + cell.rowSpan(); r++) {
                for (int c = cell.column(); c < cell.column() + cell.columnSpan(); c++) {
                    // A non-null slot means another cell already covers it, so two spans overlap.
                    if (grid[r * cols + c] != null) {
                        throw new PdfArgumentException(
                                "slot (" + r + ", " + c + ") covered twice");
                    }
                    grid[r * cols + c] = cell;
                }
            }
        }
        // Runs only after every cell is placed, so a slot that is still null is a gap. With 3
        // columns, index 7 reports slot (2, 1).
        for (int i = 0; i < grid.length; i++) {
            if (grid[i] == null) {
                throw new PdfArgumentException(
                        "slot (" + (i / cols) + ", " + (i % cols) + ") not covered");
            }
        }
    }

    private static float[] validateEdges(float[] edges, String name) {
        if (edges == null) {
            throw new PdfArgumentException(name + " must not be null");
        }
        if (edges.length < 2) {
            throw new PdfArgumentException(name + " needs at least two lines");
        }
        for (int i = 1; i < edges.length; i++) {
            // Equal neighbours are rejected too, so every row and column has a positive size.
            if (!(edges[i] > edges[i - 1])) { // also rejects NaN
                throw new PdfArgumentException(name + " not ascending at " + i);
            }
        }
        // The clone keeps later writes to the caller's array out of this table.
        return edges.clone();
    }

    /** Which detection path produced the table. */
    public Kind kind() {
        return kind;
    }

    /** The bounding box the table covers, spanning the first to the last edges. */
    public PdfRect bounds() {
        // Width and height are positive, because both edge arrays are strictly ascending with at
        // least two values.
        return new PdfRect(columnEdges[0], rowEdges[0],
                columnEdges[columnEdges.length - 1] - columnEdges[0],
                rowEdges[rowEdges.length - 1] - rowEdges[0]);
    }

    /** Returns the number of rows. */
    public int rowCount() {
        return rowEdges.length - 1;
    }

    /** Returns the number of columns. */
    public int columnCount() {
        return columnEdges.length - 1;
    }

    /** X coordinates of the column boundaries, ascending. */
    public float[] columnEdges() {
        return columnEdges.clone();
    }

    /** Y coordinates of the row boundaries, ascending. */
    public float[] rowEdges() {
        return rowEdges.clone();
    }

    /**
     * Returns the cells in row-major order. A merged cell appears once, at its top
     * left slot, no matter how many slots it covers.
     *
     * @return the cells, never {@code null}
     */
    public List<PdfExtractedCell> cells() {
        return cells;
    }

    /**
     * Returns the cell covering a grid slot. A merged cell is returned for every
     * slot it covers.
     *
     * @param row    the zero based row
     * @param column the zero based column
     * @return the cell, never {@code null}
     * @throws PdfArgumentException when either index is outside the grid
     */
    public PdfExtractedCell cell(int row, int column) {
        if (row < 0 || row >= rowCount() || column < 0 || column >= columnCount()) {
            throw new PdfArgumentException(
                    "(" + row + ", " + column + ") outside "
                            + rowCount() + "x" + columnCount());
        }
        // Row-major order: in a 4-column grid, slot (2, 1) is grid[9].
        return grid[row * columnCount() + column];
    }

    /**
     * Returns the text of one grid slot. A slot continued from a merged cell above
     * or to the left is empty here, so a value is never repeated. Use {@link #cell}
     * to find out about the span.
     *
     * @param row    the zero based row
     * @param column the zero based column
     * @return the text, possibly empty, never {@code null}
     * @throws PdfArgumentException when either index is outside the grid
     */
    public String text(int row, int column) {
        PdfExtractedCell cell = cell(row, column);
        // Only the top-left slot of a merged cell carries its text. A cell at (0, 0) spanning two
        // columns returns its text for (0, 0) and "" for (0, 1).
        return cell.row() == row && cell.column() == column ? cell.text() : "";
    }

    /**
     * Returns every row of text, top row first. Merged cells appear once, and
     * every row has {@link #columnCount()} entries.
     *
     * @return the rows, never {@code null}
     */
    public List<List<String>> rows() {
        List<List<String>> result = new ArrayList<>(rowCount());
        for (int r = 0; r < rowCount(); r++) {
            List<String> row = new ArrayList<>(columnCount());
            for (int c = 0; c < columnCount(); c++) {
                row.add(text(r, c));
            }
            result.add(Collections.unmodifiableList(row));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Renders the table as comma separated lines. Fields that contain the delimiter,
     * a double quote or a line break are quoted.
     *
     * @return the CSV text
     */
    public String toCsv() {
        return toCsv(',');
    }

    /**
     * Renders the table as delimited lines, like {@link #toCsv()} but with a caller
     * supplied delimiter.
     *
     * @param delimiter the field separator
     * @return the delimited text
     * @throws PdfArgumentException when the delimiter is a quote or a line break
     */
    public String toCsv(char delimiter) {
        // Quotes and line breaks are rejected as delimiters because the quoting below relies on
        // them to mark field and row boundaries.
        if (delimiter == '"' || delimiter == '\r' || delimiter == '\n') {
            throw new PdfArgumentException("delimiter " + (int) delimiter);
        }
        StringBuilder out = new StringBuilder();
        for (int r = 0; r < rowCount(); r++) {
            for (int c = 0; c < columnCount(); c++) {
                if (c > 0) {
                    out.append(delimiter);
                }
                String value = text(r, c);
                // A field is quoted only when it holds the delimiter, a double quote, CR or LF.
                // Any other text is written as it is.
                if (value.indexOf(delimiter) >= 0 || value.indexOf('"') >= 0
                        || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
                    // Inner quotes are doubled, so a"b becomes "a""b".
                    out.append('"').append(value.replace("\"", "\"\"")).append('"');
                } else {
                    out.append(value);
                }
            }
            // Every row ends in CR LF, the last row included. There is always at least one row,
            // since each edge array has at least two values.
            out.append("\r\n");
        }
        return out.toString();
    }

    /**
     * Renders the detected geometry, spans and text as a JSON document. The grid is
     * {@link #columnCount} by {@link #rowCount}; merged cells appear once, together
     * with their span.
     *
     * <p>Numbers are printed rounded to two decimal places. Text is JSON escaped.</p>
     *
     * @return the JSON text
     */
    public String toJson() {
        StringBuilder out = new StringBuilder();
        // The kind is written in lower case, "ruled" or "aligned", not as the enum name.
        out.append("{\"kind\":\"").append(kind == Kind.RULED ? "ruled" : "aligned")
           .append("\",\"bounds\":");
        appendRect(out, bounds());
        out.append(",\"rowCount\":").append(rowCount())
           .append(",\"columnCount\":").append(columnCount());

        out.append(",\"rows\":[");
        for (int r = 0; r < rowCount(); r++) {
            out.append(r > 0 ? ",[" : "[");
            for (int c = 0; c < columnCount(); c++) {
                if (c > 0) {
                    out.append(',');
                }
                appendJsonString(out, text(r, c));
            }
            out.append(']');
        }
        out.append(']');

        out.append(",\"cells\":[");
        for (int i = 0; i < cells.size(); i++) {
            PdfExtractedCell cell = cells.get(i);
            out.append(i > 0 ? ",{" : "{");
            out.append("\"row\":").append(cell.row())
               .append(",\"column\":").append(cell.column())
               .append(",\"rowSpan\":").append(cell.rowSpan())
               .append(",\"columnSpan\":").append(cell.columnSpan())
               .append(",\"bounds\":");
            appendRect(out, cell.bounds());
            out.append(",\"text\":");
            appendJsonString(out, cell.text());
            out.append('}');
        }
        out.append("]}");
        return out.toString();
    }

    /** Writes one rectangle as a JSON object. */
    private static void appendRect(StringBuilder out, PdfRect bounds) {
        out.append("{\"x\":").append(formatNumber(bounds.x()))
           .append(",\"y\":").append(formatNumber(bounds.y()))
           .append(",\"width\":").append(formatNumber(bounds.width()))
           .append(",\"height\":").append(formatNumber(bounds.height()))
           .append('}');
    }

    /** Rounds to two decimal places. */
    private static String formatNumber(float value) {
        // Multiplies as a double before rounding: 3.14159 gives 314.159, which rounds to 314 and
        // prints as 3.14. A whole value prints with a trailing ".0", such as 2.0.
        double rounded = Math.round(value * 100.0) / 100.0;
        return Double.toString(rounded);
    }

    /** Writes a string as a quoted, escaped JSON string. */
    private static void appendJsonString(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (ch < 0x20) {
                        out.append("\\u00")
                           .append(Character.forDigit((ch >> 4) & 0xF, 16))
                           .append(Character.forDigit(ch & 0xF, 16));
                    } else {
                        out.append(ch);
                    }
                }
            }
        }
        out.append('"');
    }

    @Override
    public String toString() {
        return "PdfExtractedTable[" + kind + ", " + rowCount() + "x" + columnCount()
                + ", " + bounds() + "]";
    }

    @Override
    public boolean equals(Object other) {
        // The grid is left out because it follows from the edges and cells. Arrays.equals compares
        // floats by bit pattern, so edges of 0.0 and -0.0 make two tables unequal.
        return other instanceof PdfExtractedTable t
                && kind == t.kind
                && Arrays.equals(columnEdges, t.columnEdges)
                && Arrays.equals(rowEdges, t.rowEdges)
                && cells.equals(t.cells);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal tables hash alike.
        return Objects.hash(kind, Arrays.hashCode(columnEdges), Arrays.hashCode(rowEdges), cells);
    }
}
