package xss.it.pdf.layout;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.geom.PdfAlign;
import xss.it.pdf.geom.PdfPadding;
import xss.it.pdf.geom.PdfVerticalAlign;
import xss.it.pdf.render.PdfPage;

/**
 * A grid of columns filled row by row, with cells that can span several
 * columns and rows.
 */
public final class PdfGrid implements PdfContent, PdfSplittable {

    /**
     * A grid with the given number of columns.
     *
     * @param columns the number of columns
     * @return the grid
     */
    public static PdfGrid of(int columns) {
        throw LicenseErrors.licenseException("PdfGrid.of");
    }

    /**
     * Appends a cell spanning one column and one row.
     *
     * @param child the cell content
     * @return this grid, for chaining
     */
    public PdfGrid add(PdfContent child) {
        throw LicenseErrors.licenseException("PdfGrid.add");
    }

    /**
     * Appends a cell spanning several columns and/or rows.
     *
     * @param child      the cell content
     * @param columnSpan how many columns the cell covers
     * @param rowSpan    how many rows the cell covers
     * @return this grid, for chaining
     */
    public PdfGrid add(PdfContent child, int columnSpan, int rowSpan) {
        // Spans count whole columns and rows starting at the cell's position, as the class
        // documentation describes filling row by row.
        throw LicenseErrors.licenseException("PdfGrid.add");
    }

    /**
     * The width rule of a column.
     *
     * @param index the column, {@code 0} based
     * @param size  the width rule
     * @return this grid, for chaining
     */
    public PdfGrid columnSize(int index, PdfSize size) {
        // The index is 0 based, while PdfPageContext numbers pages from 1.
        throw LicenseErrors.licenseException("PdfGrid.columnSize");
    }

    /**
     * The gap between columns and between rows.
     *
     * @param points the spacing in points
     * @return this grid, for chaining
     */
    public PdfGrid spacing(float points) {
        // spacing() covers both axes; horizontalSpacing() and verticalSpacing() set one axis each.
        throw LicenseErrors.licenseException("PdfGrid.spacing");
    }

    /**
     * The gap between columns.
     *
     * @param points the spacing in points
     * @return this grid, for chaining
     */
    public PdfGrid horizontalSpacing(float points) {
        throw LicenseErrors.licenseException("PdfGrid.horizontalSpacing");
    }

    /**
     * The gap between rows.
     *
     * @param points the spacing in points
     * @return this grid, for chaining
     */
    public PdfGrid verticalSpacing(float points) {
        throw LicenseErrors.licenseException("PdfGrid.verticalSpacing");
    }

    /**
     * Sets the inner padding.
     *
     * @param value the padding
     * @return this grid, for chaining
     */
    public PdfGrid padding(PdfPadding value) {
        throw LicenseErrors.licenseException("PdfGrid.padding");
    }

    /**
     * Same inner padding on every side.
     *
     * @param all the inset in points
     * @return this grid, for chaining
     */
    public PdfGrid padding(float all) {
        throw LicenseErrors.licenseException("PdfGrid.padding");
    }

    /**
     * The horizontal alignment of cells.
     *
     * @param value the alignment
     * @return this grid, for chaining
     */
    public PdfGrid align(PdfAlign value) {
        throw LicenseErrors.licenseException("PdfGrid.align");
    }

    /**
     * The vertical alignment of cells.
     *
     * @param value the vertical alignment
     * @return this grid, for chaining
     */
    public PdfGrid verticalAlign(PdfVerticalAlign value) {
        throw LicenseErrors.licenseException("PdfGrid.verticalAlign");
    }

    /**
     * The number of columns.
     *
     * @return the column count
     */
    public int columnCount() {
        throw LicenseErrors.licenseException("PdfGrid.columnCount");
    }

    /**
     * The number of rows.
     *
     * @return the row count
     */
    public int rowCount() {
        throw LicenseErrors.licenseException("PdfGrid.rowCount");
    }

    @Override
    public float measureWidth(PdfContentStyle style) {
        throw LicenseErrors.licenseException("PdfGrid.measureWidth");
    }

    @Override
    public float measureHeight(PdfContentStyle style, float width) {
        throw LicenseErrors.licenseException("PdfGrid.measureHeight");
    }

    @Override
    public void draw(PdfPage page, PdfContentStyle style, float x, float y, float width, float height) {
        throw LicenseErrors.licenseException("PdfGrid.draw");
    }

    /**
     * Of the types shown, only PdfGrid implements PdfSplittable, so it alone can be asked how much
     * of it fits on a page.
     */
    @Override
    public float splitHeight(PdfContentStyle style, float width, float available) {
        throw LicenseErrors.licenseException("PdfGrid.splitHeight");
    }

    /**
     * Named consumed here and drawnHeight in PdfSplittable; Java ignores parameter names when
     * overriding. It is the height of the part already drawn.
     */
    @Override
    public PdfContent remainder(PdfContentStyle style, float width, float consumed) {
        throw LicenseErrors.licenseException("PdfGrid.remainder");
    }

}
