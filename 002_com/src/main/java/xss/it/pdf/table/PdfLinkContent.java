/*
 * Models a hyperlink as table-cell content through PdfContent: to builds it from display text and
 * a URI, or from a URI alone, color and underline chain style settings, and the measure and draw
 * callbacks serve layout. Every member throws the exception built by
 * LicenseErrors.licenseException with a "PdfLinkContent.member" label.
 */
package xss.it.pdf.table;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.layout.PdfContent;
import xss.it.pdf.layout.PdfContentStyle;
import xss.it.pdf.render.PdfPage;

/** A hyperlink as table-cell content. */
public final class PdfLinkContent implements PdfContent {
    /**
     * Colour constant built once, when the class loads, from the components 0, 0 and 238, and
     * shared by all instances.
     */
    private static final PdfColor LINK_COLOR = PdfColor.of(0, 0, 238);

    public static PdfLinkContent to(String text, String uri) {
        throw LicenseErrors.licenseException("PdfLinkContent.to");
    }

    /**
     * Both to overloads pass the same label, so the exception does not show which overload was
     * called.
     */
    public static PdfLinkContent to(String uri) {
        throw LicenseErrors.licenseException("PdfLinkContent.to");
    }

    public PdfLinkContent color(PdfColor color) {
        throw LicenseErrors.licenseException("PdfLinkContent.color");
    }

    public PdfLinkContent underline(boolean underline) {
        throw LicenseErrors.licenseException("PdfLinkContent.underline");
    }

    public String text() { throw LicenseErrors.licenseException("PdfLinkContent.text"); }
    public String uri() { throw LicenseErrors.licenseException("PdfLinkContent.uri"); }

    @Override
    public float measureWidth(PdfContentStyle style) {
        throw LicenseErrors.licenseException("PdfLinkContent.measureWidth");
    }

    @Override
    public float measureHeight(PdfContentStyle style, float width) {
        throw LicenseErrors.licenseException("PdfLinkContent.measureHeight");
    }

    @Override
    public void draw(PdfPage page, PdfContentStyle style, float x, float y, float width, float height) {
        throw LicenseErrors.licenseException("PdfLinkContent.draw");
    }
}
