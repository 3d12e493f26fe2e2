/*
 * Holds a text block and a wrap flag as PdfContent, so a cell can show multi-line text, with
 * measureWidth, measureHeight and draw as its layout callbacks. Each constructor and method throws
 * the exception built by LicenseErrors.licenseException with a label naming the class and member.
 */
package xss.it.pdf.table;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.layout.PdfContent;
import xss.it.pdf.layout.PdfContentStyle;
import xss.it.pdf.render.PdfPage;

/**
 * A block of text as {@link PdfContent}, so a cell can hold multi-line text
 * (set via {@link xss.it.pdf.table.PdfTableCell#content(PdfContent)}).
 */
public final class PdfTextContent implements PdfContent {
    /**
     * Delegates with wrap set to true, so the exception raised here is the one the two-argument
     * constructor throws, labelled "new PdfTextContent".
     */
    public PdfTextContent(String text) {
        this(text, true);
        throw LicenseErrors.licenseException("new PdfTextContent");
    }

    public PdfTextContent(String text, boolean wrap) {
        throw LicenseErrors.licenseException("new PdfTextContent");
    }

    public String text() { throw LicenseErrors.licenseException("PdfTextContent.text"); }

    public boolean wraps() { throw LicenseErrors.licenseException("PdfTextContent.wraps"); }

    /** Set whether the text word-wraps. */
    public PdfTextContent wrap(boolean value) { throw LicenseErrors.licenseException("PdfTextContent.wrap"); }

    @Override
    public float measureWidth(PdfContentStyle style) {
        throw LicenseErrors.licenseException("PdfTextContent.measureWidth");
    }

    @Override
    public float measureHeight(PdfContentStyle style, float width) {
        throw LicenseErrors.licenseException("PdfTextContent.measureHeight");
    }

    @Override
    public void draw(PdfPage page, PdfContentStyle style, float x, float y, float width, float height) {
        throw LicenseErrors.licenseException("PdfTextContent.draw");
    }
}
