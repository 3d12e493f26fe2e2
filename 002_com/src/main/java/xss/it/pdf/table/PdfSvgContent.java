/*
 * Wraps a PdfSvg drawing as table-cell content through PdfContent, with an of factory, chained
 * width, height and altText setters, an altText getter, and the measure and draw callbacks. Each
 * member throws the exception that LicenseErrors.licenseException returns for a
 * "PdfSvgContent.member" label, so none returns a value.
 */
package xss.it.pdf.table;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.layout.PdfContent;
import xss.it.pdf.layout.PdfContentStyle;
import xss.it.pdf.render.PdfPage;
import xss.it.pdf.render.PdfSvg;

/** An SVG drawing as table-cell content. */
public final class PdfSvgContent implements PdfContent {
    /**
     * Throws before reading svg, so a null argument gets the same exception as any other argument.
     */
    public static PdfSvgContent of(PdfSvg svg) {
        throw LicenseErrors.licenseException("PdfSvgContent.of");
    }

    public PdfSvgContent width(float points) {
        throw LicenseErrors.licenseException("PdfSvgContent.width");
    }

    public PdfSvgContent height(float points) {
        throw LicenseErrors.licenseException("PdfSvgContent.height");
    }

    /** Set the alternative text for accessibility. */
    public PdfSvgContent altText(String text) { throw LicenseErrors.licenseException("PdfSvgContent.altText"); }
    public String altText() { throw LicenseErrors.licenseException("PdfSvgContent.altText"); }

    @Override
    public float measureWidth(PdfContentStyle style) {
        throw LicenseErrors.licenseException("PdfSvgContent.measureWidth");
    }

    @Override
    public float measureHeight(PdfContentStyle style, float width) {
        throw LicenseErrors.licenseException("PdfSvgContent.measureHeight");
    }

    @Override
    public void draw(PdfPage page, PdfContentStyle style, float x, float y, float width, float height) {
        throw LicenseErrors.licenseException("PdfSvgContent.draw");
    }
}
