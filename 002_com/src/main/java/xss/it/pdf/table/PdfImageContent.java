/*
 * Represents image bytes as table-cell content through the PdfContent contract: of creates it,
 * width, height and altText chain settings, and measureWidth, measureHeight and draw are the
 * layout callbacks. Each member throws the exception that LicenseErrors.licenseException returns
 * for a label naming the class and member, so no shown member returns normally.
 */
package xss.it.pdf.table;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.layout.PdfContent;
import xss.it.pdf.layout.PdfContentStyle;
import xss.it.pdf.render.PdfPage;

/** An image as table-cell content. */
public final class PdfImageContent implements PdfContent {
    /**
     * Throws before reading bytes, so a null or empty array gets the same exception as any other
     * input.
     */
    public static PdfImageContent of(byte[] bytes) { throw LicenseErrors.licenseException("PdfImageContent.of"); }

    public PdfImageContent width(float points) {
        throw LicenseErrors.licenseException("PdfImageContent.width");
    }

    public PdfImageContent height(float points) {
        throw LicenseErrors.licenseException("PdfImageContent.height");
    }

    /** Set the alternative text for accessibility. */
    public PdfImageContent altText(String text) { throw LicenseErrors.licenseException("PdfImageContent.altText"); }
    /**
     * The getter passes the same "PdfImageContent.altText" label as the setter, so the exception
     * alone does not tell which one was called.
     */
    public String altText() { throw LicenseErrors.licenseException("PdfImageContent.altText"); }

    public int pixelWidth() { throw LicenseErrors.licenseException("PdfImageContent.pixelWidth"); }
    public int pixelHeight() { throw LicenseErrors.licenseException("PdfImageContent.pixelHeight"); }

    @Override
    public float measureWidth(PdfContentStyle style) {
        throw LicenseErrors.licenseException("PdfImageContent.measureWidth");
    }

    @Override
    public float measureHeight(PdfContentStyle style, float width) {
        throw LicenseErrors.licenseException("PdfImageContent.measureHeight");
    }

    @Override
    public void draw(PdfPage page, PdfContentStyle style, float x, float y, float width, float height) {
        throw LicenseErrors.licenseException("PdfImageContent.draw");
    }
}
