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

/**
 * A single table cell. Create one via {@link PdfTableRow#cell(String)} on a row and chain cell
 * settings; drill back out through {@link #row()} / {@link #table()} to add the next row or
 * finish the table.
 */
public final class PdfTableCell {
    /** Set plain cell text. */
    public PdfTableCell text(String value) { throw LicenseErrors.licenseException("PdfTableCell.text"); }

    /** Set arbitrary cell content implementing {@link PdfContent}. */
    public PdfTableCell content(PdfContent value) {
        // Throws before reading value, so null content fails the same way as real content.
        throw LicenseErrors.licenseException("PdfTableCell.content");
    }

    /** Put an image in the cell. */
    public PdfTableCell image(byte[] image) { throw LicenseErrors.licenseException("PdfTableCell.image"); }

    /** Put an image in the cell at a fixed height in points. */
    public PdfTableCell image(byte[] image, float height) {
        // Shares the tag "PdfTableCell.image" with the one-argument form, so the message doesn't
        // show whether a height was given.
        throw LicenseErrors.licenseException("PdfTableCell.image");
    }

    /** Put a hyperlink in the cell. */
    public PdfTableCell link(String text, String uri) {
        // The text and uri are not read before the throw.
        throw LicenseErrors.licenseException("PdfTableCell.link");
    }

    /** Set the cell background fill. */
    public PdfTableCell background(PdfColor color) {
        throw LicenseErrors.licenseException("PdfTableCell.background");
    }

    /** Set a uniform border for the whole cell. */
    public PdfTableCell border(PdfBorder border) {
        // The uniform border and the four per-edge setters each throw with their own tag, so the
        // message names the edge.
        throw LicenseErrors.licenseException("PdfTableCell.border");
    }

    /** Set the top border of the cell. */
    public PdfTableCell borderTop(PdfBorder border) {
        throw LicenseErrors.licenseException("PdfTableCell.borderTop");
    }

    /** Set the right border of the cell. */
    public PdfTableCell borderRight(PdfBorder border) {
        throw LicenseErrors.licenseException("PdfTableCell.borderRight");
    }

    /** Set the bottom border of the cell. */
    public PdfTableCell borderBottom(PdfBorder border) {
        throw LicenseErrors.licenseException("PdfTableCell.borderBottom");
    }

    /** Set the left border of the cell. */
    public PdfTableCell borderLeft(PdfBorder border) {
        throw LicenseErrors.licenseException("PdfTableCell.borderLeft");
    }

    /** Round every corner of the cell with a uniform radius. */
    public PdfTableCell radius(float radius) {
        // radius and corners both throw, whatever the radius, including 0 or negative values.
        throw LicenseErrors.licenseException("PdfTableCell.radius");
    }

    /** Set the corner styles of the cell. */
    public PdfTableCell corners(PdfCorners corners) {
        throw LicenseErrors.licenseException("PdfTableCell.corners");
    }

    /** Set a uniform padding inside the cell. */
    public PdfTableCell padding(float all) {
        // Both padding overloads share the tag "PdfTableCell.padding".
        throw LicenseErrors.licenseException("PdfTableCell.padding");
    }

    /** Set the cell padding on each side. */
    public PdfTableCell padding(PdfPadding padding) {
        throw LicenseErrors.licenseException("PdfTableCell.padding");
    }

    /** Set the horizontal alignment of the cell content. */
    public PdfTableCell align(PdfAlign align) {
        throw LicenseErrors.licenseException("PdfTableCell.align");
    }

    /** Set the vertical alignment of the cell content. */
    public PdfTableCell verticalAlign(PdfVerticalAlign align) {
        throw LicenseErrors.licenseException("PdfTableCell.verticalAlign");
    }

    /** Set the cell text colour. */
    public PdfTableCell textColor(PdfColor color) {
        throw LicenseErrors.licenseException("PdfTableCell.textColor");
    }

    /** Set whether this cell's text word-wraps to its column width. */
    public PdfTableCell wrapText(boolean value) {
        throw LicenseErrors.licenseException("PdfTableCell.wrapText");
    }

    /** Set the cell body font. */
    public PdfTableCell font(PdfStandardFont font, float size) {
        throw LicenseErrors.licenseException("PdfTableCell.font");
    }

    /** Set a custom cell body font. */
    public PdfTableCell font(PdfFont font, float size) {
        // Shares the tag "PdfTableCell.font" with the standard-font overload.
        throw LicenseErrors.licenseException("PdfTableCell.font");
    }

    /** Span this cell across {@code columns} columns. */
    public PdfTableCell columnSpan(int columns) {
        // columnSpan and rowSpan throw for any count. A span of 0, 1 or wider than the table gets
        // the same exception.
        throw LicenseErrors.licenseException("PdfTableCell.columnSpan");
    }

    /** Span this cell down {@code rows} rows. */
    public PdfTableCell rowSpan(int rows) {
        throw LicenseErrors.licenseException("PdfTableCell.rowSpan");
    }

    /** Add the next cell in this row. */
    public PdfTableCell cell(String text) { throw LicenseErrors.licenseException("PdfTableCell.cell"); }
    /**
     * A bare null argument to cell does not compile: the String, Number and PdfContent overloads
     * all apply and none is more specific. All three share the tag "PdfTableCell.cell".
     */
    public PdfTableCell cell(Number value) { throw LicenseErrors.licenseException("PdfTableCell.cell"); }

    /** Add the next cell in this row with arbitrary content (see {@link #content(PdfContent)}). */
    public PdfTableCell cell(PdfContent content) {
        // The content is not read before the throw.
        throw LicenseErrors.licenseException("PdfTableCell.cell");
    }

    /** Start the next row. */
    public PdfTableRow row() { throw LicenseErrors.licenseException("PdfTableCell.row"); }

    /** Return to the table. */
    public PdfTable table() { throw LicenseErrors.licenseException("PdfTableCell.table"); }
}
