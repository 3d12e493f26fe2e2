package xss.it.pdf.stamp;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.function.IntPredicate;

import xss.it.pdf.PdfDocument;
import xss.it.pdf.document.PdfPageLabelStyle;
import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.geom.PdfColor;

/** Fluent page-number configuration. */
public final class PdfPageNumbers {

    /** Starts a page-number configuration. */
    public static PdfPageNumbers of() {
        // Every method here throws the exception from LicenseErrors.licenseException, tagged
        // "PdfPageNumbers." plus the method name. Neither static entry point returns a
        // configuration, so a chain stops at its first call.
        throw LicenseErrors.licenseException("PdfPageNumbers.of");
    }

    /** Starts a page-number configuration with the given label template. */
    public static PdfPageNumbers format(String template) {
        // The template is never read, so null or empty input meets the same exception.
        throw LicenseErrors.licenseException("PdfPageNumbers.format");
    }

    /** Sets the numbering style. */
    public PdfPageNumbers style(PdfPageLabelStyle value) {
        throw LicenseErrors.licenseException("PdfPageNumbers.style");
    }

    /** Sets the number printed on the first stamped page. */
    public PdfPageNumbers startAt(int number) {
        throw LicenseErrors.licenseException("PdfPageNumbers.startAt");
    }

    /** Sets the label font and size. */
    public PdfPageNumbers font(PdfStandardFont value, float size) {
        throw LicenseErrors.licenseException("PdfPageNumbers.font");
    }

    /** Sets the label colour. */
    public PdfPageNumbers color(PdfColor value) {
        throw LicenseErrors.licenseException("PdfPageNumbers.color");
    }

    /** Sets the label opacity. */
    public PdfPageNumbers opacity(float alpha) {
        throw LicenseErrors.licenseException("PdfPageNumbers.opacity");
    }

    /** Sets where on the page the label is placed. */
    public PdfPageNumbers at(PdfStampPosition value) {
        throw LicenseErrors.licenseException("PdfPageNumbers.at");
    }

    /** Sets the margin in points from the page edge. */
    public PdfPageNumbers margin(float points) {
        throw LicenseErrors.licenseException("PdfPageNumbers.margin");
    }

    /** Sets an offset added to the placement. */
    public PdfPageNumbers offset(float dx, float dy) {
        throw LicenseErrors.licenseException("PdfPageNumbers.offset");
    }

    /** Stamps the pages of {@code document}. */
    public int applyTo(PdfDocument document) {
        // Both applyTo overloads share the tag "PdfPageNumbers.applyTo". No page is stamped and no
        // count is returned; the predicate is never evaluated.
        throw LicenseErrors.licenseException("PdfPageNumbers.applyTo");
    }

    /** Stamps the pages of {@code document} selected by {@code pages}. */
    public int applyTo(PdfDocument document, IntPredicate pages) {
        throw LicenseErrors.licenseException("PdfPageNumbers.applyTo");
    }
}
