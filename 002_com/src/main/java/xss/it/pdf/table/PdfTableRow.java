package xss.it.pdf.table;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.font.PdfFont;
import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.geom.PdfAlign;
import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfPadding;
import xss.it.pdf.geom.PdfVerticalAlign;
import xss.it.pdf.layout.PdfContent;

/**
 * A single table row. Add cells with {@link #cell(String)} or {@link #cells(String...)}, then drill
 * back out through {@link #row()} / {@link #table()} to add the next row.
 */
public final class PdfTableRow {
    /** Add a cell with the given text. */
    public PdfTableCell cell(String text) { throw LicenseErrors.licenseException("PdfTableRow.cell"); }

    /**
     * A bare null argument to cell does not compile, because the String, Number and PdfContent
     * overloads all apply. All three share the tag "PdfTableRow.cell".
     */
    public PdfTableCell cell(Number value) { throw LicenseErrors.licenseException("PdfTableRow.cell"); }

    /** Add a cell with arbitrary content (see {@link PdfTableCell#content(PdfContent)}). */
    public PdfTableCell cell(PdfContent content) {
        // Throws before reading content, so null fails the same way.
        throw LicenseErrors.licenseException("PdfTableRow.cell");
    }

    /** Add an image cell (see {@link PdfTableCell#image(byte[])} / {@link PdfTableCell#image(byte[], float)}). */
    public PdfTableCell imageCell(byte[] image) {
        // Throws with its own tag, not with PdfTableCell.image, so the message names the row-level
        // entry point.
        throw LicenseErrors.licenseException("PdfTableRow.imageCell");
    }

    /** Add a hyperlink cell (see {@link PdfTableCell#link(String, String)}). */
    public PdfTableCell linkCell(String text, String uri) {
        // Likewise throws as "PdfTableRow.linkCell", before the text or uri is read.
        throw LicenseErrors.licenseException("PdfTableRow.linkCell");
    }

    /** Add several plain text cells at once. */
    public PdfTableRow cells(String... texts) { throw LicenseErrors.licenseException("PdfTableRow.cells"); }

    /** Set an explicit row height in points. */
    public PdfTableRow height(float points) { throw LicenseErrors.licenseException("PdfTableRow.height"); }

    /** Mark this row as a header. */
    public PdfTableRow header(boolean isHeader) { throw LicenseErrors.licenseException("PdfTableRow.header"); }

    /** Set the default fill colour for this row's cells. */
    public PdfTableRow background(PdfColor color) {
        // Each row-level default setter below throws with its own tag. No row is returned, so
        // later calls in the chain never run.
        throw LicenseErrors.licenseException("PdfTableRow.background");
    }

    /** Set the default text colour for this row's cells. */
    public PdfTableRow textColor(PdfColor color) {
        throw LicenseErrors.licenseException("PdfTableRow.textColor");
    }

    /** Set whether this row's cell text word-wraps. */
    public PdfTableRow wrapText(boolean value) {
        throw LicenseErrors.licenseException("PdfTableRow.wrapText");
    }

    /** Set the default body font for this row's cells. */
    public PdfTableRow font(PdfStandardFont font, float size) {
        throw LicenseErrors.licenseException("PdfTableRow.font");
    }

    /** Set a custom default body font for this row's cells. */
    public PdfTableRow font(PdfFont font, float size) {
        // Shares the tag "PdfTableRow.font" with the standard-font overload.
        throw LicenseErrors.licenseException("PdfTableRow.font");
    }

    /** Set the cell padding for every cell in this row. */
    public PdfTableRow padding(PdfPadding padding) {
        // The padding is not read before the throw, so null fails the same way.
        throw LicenseErrors.licenseException("PdfTableRow.padding");
    }

    /** Set the horizontal alignment for this row's cells. */
    public PdfTableRow align(PdfAlign align) {
        throw LicenseErrors.licenseException("PdfTableRow.align");
    }

    /** Set the vertical alignment for this row's cells. */
    public PdfTableRow verticalAlign(PdfVerticalAlign align) {
        throw LicenseErrors.licenseException("PdfTableRow.verticalAlign");
    }

    /** Start the next row. */
    public PdfTableRow row() { throw LicenseErrors.licenseException("PdfTableRow.row"); }

    /** Return to the table. */
    public PdfTable table() { throw LicenseErrors.licenseException("PdfTableRow.table"); }
}
