package xss.it.pdf.text;

import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.geom.PdfRect;

public record PdfExtractedCell(int row, int column, int rowSpan, int columnSpan, PdfRect bounds, String text) {

    /**
     * Rejects negative positions, spans below one, and null bounds or text. An empty string is
     * allowed and reads as an empty cell.
     */
    public PdfExtractedCell {
        if (row < 0 || column < 0 || rowSpan < 1 || columnSpan < 1) {
            throw new PdfArgumentException(
                    "row " + row + ", column " + column + ", span " + rowSpan + "x" + columnSpan);
        }
        if (bounds == null || text == null) {
            throw new PdfArgumentException("bounds and text must not be null");
        }
    }

    /** True when nothing was extracted from this cell. */
    public boolean isEmpty() {
        return text.isEmpty();
    }

    /** True when the cell covers more than one grid slot. */
    public boolean isSpanning() {
        return rowSpan > 1 || columnSpan > 1;
    }

    /** True when this cell covers the grid slot at {@code (r, c)}. */
    public boolean covers(int r, int c) {
        // Half-open on both axes: row 1 with rowSpan 2 covers rows 1 and 2 but not row 3.
        return r >= row && r < row + rowSpan
            && c >= column && c < column + columnSpan;
    }
}
