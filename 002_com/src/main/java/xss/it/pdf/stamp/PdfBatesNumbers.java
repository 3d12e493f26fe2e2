package xss.it.pdf.stamp;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.function.IntPredicate;

import xss.it.pdf.PdfDocument;
import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.geom.PdfColor;

/** Fluent Bates-numbering configuration. */
public final class PdfBatesNumbers {

    /** Sets the prefix printed before the number. */
    public static PdfBatesNumbers prefix(String prefix) {
        // Every method here throws the exception from LicenseErrors.licenseException, tagged
        // "PdfBatesNumbers." plus the method name. That includes this static entry point, so none
        // returns a configuration and a fluent chain stops at its first call.
        throw LicenseErrors.licenseException("PdfBatesNumbers.prefix");
    }

    /** Sets the suffix printed after the number. */
    public PdfBatesNumbers suffix(String value) {
        throw LicenseErrors.licenseException("PdfBatesNumbers.suffix");
    }

    /** Sets the digit width of the number. */
    public PdfBatesNumbers digits(int places) {
        throw LicenseErrors.licenseException("PdfBatesNumbers.digits");
    }

    /** Sets the first number. */
    public PdfBatesNumbers startAt(long number) {
        throw LicenseErrors.licenseException("PdfBatesNumbers.startAt");
    }

    /** Sets the label font and size. */
    public PdfBatesNumbers font(PdfStandardFont value, float size) {
        throw LicenseErrors.licenseException("PdfBatesNumbers.font");
    }

    /** Sets the label colour. */
    public PdfBatesNumbers color(PdfColor value) {
        throw LicenseErrors.licenseException("PdfBatesNumbers.color");
    }

    /** Sets where on the page the number is placed. */
    public PdfBatesNumbers at(PdfStampPosition value) {
        throw LicenseErrors.licenseException("PdfBatesNumbers.at");
    }

    /** Sets the margin in points from the page edge. */
    public PdfBatesNumbers margin(float points) {
        throw LicenseErrors.licenseException("PdfBatesNumbers.margin");
    }

    /** Sets an offset added to the placement. */
    public PdfBatesNumbers offset(float dx, float dy) {
        throw LicenseErrors.licenseException("PdfBatesNumbers.offset");
    }

    /** Returns the next number in the sequence. */
    public long next() {
        // Throws before any sequence is read or advanced, so calling it consumes no number.
        throw LicenseErrors.licenseException("PdfBatesNumbers.next");
    }

    /** Builds the identifier string for the given number. */
    public String identifier(long number) {
        // The number is never formatted; any value, including negative, meets the same exception.
        throw LicenseErrors.licenseException("PdfBatesNumbers.identifier");
    }

    /** Stamps the pages of {@code document}. */
    public long applyTo(PdfDocument document) {
        // Both applyTo overloads pass the same tag "PdfBatesNumbers.applyTo", so the exception
        // does not say which was called. The document is not touched and pages is never evaluated.
        throw LicenseErrors.licenseException("PdfBatesNumbers.applyTo");
    }

    /** Stamps the pages of {@code document} selected by {@code pages}. */
    public long applyTo(PdfDocument document, IntPredicate pages) {
        throw LicenseErrors.licenseException("PdfBatesNumbers.applyTo");
    }
}
