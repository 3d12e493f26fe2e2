package xss.it.pdf.render;

import com.daldevo.it.pdf.LicenseErrors;
import com.daldevo.it.pdf.SvgSupport;

import java.util.List;

import xss.it.pdf.PdfDocument;

/**
 * An SVG image for drawing into a document. Apart from {@link #available()}, every operation
 * throws the error produced by {@code LicenseErrors.licenseException}.
 */
public final class PdfSvg {

    /** Whether SVG support is present. */
    public static boolean available() {
        // Unlike every other member, this answers without throwing.
        return SvgSupport.isSvgAvailable();
    }

    /** Parse an SVG document. */
    public static PdfSvg of(final byte[] svg) {
        // Each overload throws the same way whatever its input, including null.
        throw LicenseErrors.licenseException("PdfSvg.of");
    }

    /** Parse an SVG document given as text. */
    public static PdfSvg of(final String svg) {
        throw LicenseErrors.licenseException("PdfSvg.of");
    }

    /** Parse an SVG document, with fonts for its text. */
    public static PdfSvg of(final byte[] svg, final List<byte[]> fonts) {
        throw LicenseErrors.licenseException("PdfSvg.of");
    }

    /**
     * Instances can still come from the implicit public constructor, and each instance method
     * throws in the same way.
     */
    public PdfSvg withText(final PdfDocument document) {
        throw LicenseErrors.licenseException("PdfSvg.withText");
    }

    public float width() {
        throw LicenseErrors.licenseException("PdfSvg.width");
    }

    public float height() {
        throw LicenseErrors.licenseException("PdfSvg.height");
    }
}
