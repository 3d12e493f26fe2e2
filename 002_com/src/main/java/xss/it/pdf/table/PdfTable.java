package xss.it.pdf.table;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.font.PdfFont;
import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.geom.PdfAlign;
import xss.it.pdf.geom.PdfBorder;
import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfCorners;
import xss.it.pdf.geom.PdfPadding;
import xss.it.pdf.geom.PdfVerticalAlign;
import xss.it.pdf.layout.PdfContent;
import xss.it.pdf.layout.PdfContentStyle;
import xss.it.pdf.layout.PdfSplittable;
import xss.it.pdf.render.PdfPage;

/**
 * A table — rows of cells laid out on a grid and drawn onto a {@link PdfPage}.
 * <p>
 * Build it with the fluent API:
 *
 * <pre>
 * PdfTable.of(2)
 *         .row().header(true).cells("Name", "Qty")
 *         .row().cells("Widget", "3")
 *         .row().cells("Gadget", "7")
 *         .table()
 *         .draw(page, 50, 700);
 * </pre>
 */
public final class PdfTable implements PdfContent, PdfSplittable {
    /**
     * Throws for any column count, so 0 or negative values are not rejected separately. The fluent
     * example in the class comment fails here, before any row is added.
     */
    public static PdfTable of(int columns) { throw LicenseErrors.licenseException("PdfTable.of"); }
    /**
     * The widths are not read, so an empty array fails the same way as a full one.
     */
    public static PdfTable ofColumns(float... widths) { throw LicenseErrors.licenseException("PdfTable.ofColumns"); }

    /** Start a new row. */
    public PdfTableRow row() { throw LicenseErrors.licenseException("PdfTable.row"); }

    /** Set explicit column widths. */
    public PdfTable columnWidths(float... widths) {
        // Every table-level setter below throws with its own tag. None of them returns the table,
        // so no later call in a chain runs.
        throw LicenseErrors.licenseException("PdfTable.columnWidths");
    }

    /** Set the total table width in points. */
    public PdfTable width(float points) {
        throw LicenseErrors.licenseException("PdfTable.width");
    }

    /** Set the default border for every cell edge. */
    public PdfTable border(PdfBorder border) {
        throw LicenseErrors.licenseException("PdfTable.border");
    }

    /** Set the default top border for every cell. */
    public PdfTable borderTop(PdfBorder border) {
        throw LicenseErrors.licenseException("PdfTable.borderTop");
    }

    /** Set the default right border for every cell. */
    public PdfTable borderRight(PdfBorder border) {
        throw LicenseErrors.licenseException("PdfTable.borderRight");
    }

    /** Set the default bottom border for every cell. */
    public PdfTable borderBottom(PdfBorder border) {
        throw LicenseErrors.licenseException("PdfTable.borderBottom");
    }

    /** Set the default left border for every cell. */
    public PdfTable borderLeft(PdfBorder border) {
        throw LicenseErrors.licenseException("PdfTable.borderLeft");
    }

    /** Round every cell's corners with a uniform radius. */
    public PdfTable radius(float radius) {
        throw LicenseErrors.licenseException("PdfTable.radius");
    }

    /** Set shared corner styles for every cell. */
    public PdfTable corners(PdfCorners corners) {
        throw LicenseErrors.licenseException("PdfTable.corners");
    }

    /** Set the default cell padding. */
    public PdfTable padding(PdfPadding padding) {
        throw LicenseErrors.licenseException("PdfTable.padding");
    }

    /** Set a uniform cell padding. */
    public PdfTable padding(float all) {
        // Both padding overloads share the tag "PdfTable.padding". The two font overloads likewise
        // share "PdfTable.font".
        throw LicenseErrors.licenseException("PdfTable.padding");
    }

    /** Set the default horizontal alignment for every cell. */
    public PdfTable align(PdfAlign align) {
        throw LicenseErrors.licenseException("PdfTable.align");
    }

    /** Set the default vertical alignment for every cell. */
    public PdfTable verticalAlign(PdfVerticalAlign align) {
        throw LicenseErrors.licenseException("PdfTable.verticalAlign");
    }

    /** Set the default fill colour for every cell. */
    public PdfTable background(PdfColor color) {
        throw LicenseErrors.licenseException("PdfTable.background");
    }

    /** Set the default fill colour for header cells. */
    public PdfTable headerBackground(PdfColor color) {
        throw LicenseErrors.licenseException("PdfTable.headerBackground");
    }

    /** Set the default text colour for every cell. */
    public PdfTable textColor(PdfColor color) {
        throw LicenseErrors.licenseException("PdfTable.textColor");
    }

    /** Set whether cell text word-wraps to its column width. */
    public PdfTable wrapText(boolean value) {
        throw LicenseErrors.licenseException("PdfTable.wrapText");
    }

    /** Set the default body font for every cell. */
    public PdfTable font(PdfStandardFont font, float size) {
        throw LicenseErrors.licenseException("PdfTable.font");
    }

    /** Set a custom body font for every cell. */
    public PdfTable font(PdfFont font, float size) {
        throw LicenseErrors.licenseException("PdfTable.font");
    }

    /** Set the default header-row font. */
    public PdfTable headerFont(PdfStandardFont font, float size) {
        throw LicenseErrors.licenseException("PdfTable.headerFont");
    }

    /** The total table width. */
    public float totalWidth() {
        // Throws even for a table with no rows, and never reports 0.
        throw LicenseErrors.licenseException("PdfTable.totalWidth");
    }

    /** The total table height (all rows). */
    public float totalHeight() {
        throw LicenseErrors.licenseException("PdfTable.totalHeight");
    }

    /** Draw the table at {@code (x, y)}. */
    public float draw(PdfPage page, float x, float y) {
        // This overload and the PdfContent draw share the tag "PdfTable.draw", so the message
        // doesn't show which one was called.
        throw LicenseErrors.licenseException("PdfTable.draw");
    }

    @Override
    public float measureWidth(PdfContentStyle style) {
        throw LicenseErrors.licenseException("PdfTable.measureWidth");
    }

    @Override
    public float measureHeight(PdfContentStyle style, float width) {
        throw LicenseErrors.licenseException("PdfTable.measureHeight");
    }

    @Override
    public void draw(PdfPage page, PdfContentStyle style, float x, float y, float width, float height) {
        throw LicenseErrors.licenseException("PdfTable.draw");
    }

    /**
     * Throws for any available height, so a layout that tries to break the table across pages
     * fails here, before remainder is asked for.
     */
    @Override
    public float splitHeight(PdfContentStyle style, float width, float available) {
        throw LicenseErrors.licenseException("PdfTable.splitHeight");
    }

    /**
     * Throws for every consumed value, including 0.
     */
    @Override
    public PdfContent remainder(PdfContentStyle style, float width, float consumed) {
        throw LicenseErrors.licenseException("PdfTable.remainder");
    }
}
