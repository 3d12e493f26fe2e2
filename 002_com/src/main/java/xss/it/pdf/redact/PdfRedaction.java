package xss.it.pdf.redact;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import xss.it.pdf.PdfDocument;
import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.render.PdfPage;

/**
 * Builder for redacting page regions or text from a document. Every operation here throws the
 * error produced by {@code LicenseErrors.licenseException}.
 */
public final class PdfRedaction {

    /**
     * Defaults: case-insensitive whole-word matching, one point of padding, a black fill, and
     * white bold Helvetica for overlay labels, which stands out against that fill.
     */
    private final List<PdfRect> regions = new ArrayList<>();
    private boolean ignoringCase = true;
    private boolean wholeWord = true;
    private float padding = 1f;
    private PdfColor fillColor = PdfColor.of(0, 0, 0);
    private boolean includingAnnotations = true;
    private PdfStandardFont overlayFont = PdfStandardFont.HELVETICA_BOLD;
    private PdfColor overlayColor = PdfColor.of(255, 255, 255);

    /**
     * Private, so instances only come from the static factories; each of those throws, so no
     * instance is ever built.
     */
    private PdfRedaction() {
    }

    /** Redact the given page-space rectangles. */
    public static PdfRedaction of(PdfRect... regions) {
        // The factory's result is thrown, so it must be unchecked, since none of these methods
        // declares a throws clause. The string names the operation that was called.
        throw LicenseErrors.licenseException("PdfRedaction.of");
    }

    /** Redact the given page-space rectangles. */
    public static PdfRedaction of(List<PdfRect> regions) {
        throw LicenseErrors.licenseException("PdfRedaction.of");
    }

    /** Redact everywhere the text appears. */
    public static PdfRedaction ofText(String text) {
        throw LicenseErrors.licenseException("PdfRedaction.ofText");
    }

    /** Match text case-insensitively. */
    public PdfRedaction ignoringCase() {
        throw LicenseErrors.licenseException("PdfRedaction.ignoringCase");
    }

    /** Match only at word boundaries. */
    public PdfRedaction wholeWord() {
        throw LicenseErrors.licenseException("PdfRedaction.wholeWord");
    }

    /** Grow each redacted rectangle by this many points. */
    public PdfRedaction padding(float points) {
        throw LicenseErrors.licenseException("PdfRedaction.padding");
    }

    /** Also redact annotations overlapping the regions. */
    public PdfRedaction includingAnnotations(boolean on) {
        throw LicenseErrors.licenseException("PdfRedaction.includingAnnotations");
    }

    /** Also redact form fields overlapping the regions. */
    public PdfRedaction includingFormFields(boolean on) {
        throw LicenseErrors.licenseException("PdfRedaction.includingFormFields");
    }

    public PdfRedaction add(PdfRect region) {
        throw LicenseErrors.licenseException("PdfRedaction.add");
    }

    /** The fill painted over each redacted area. */
    public PdfRedaction fill(PdfColor color) {
        throw LicenseErrors.licenseException("PdfRedaction.fill");
    }

    /** Also cut the redacted areas out of images the regions touch. */
    public PdfRedaction cuttingImages(boolean on) {
        throw LicenseErrors.licenseException("PdfRedaction.cuttingImages");
    }

    /** Remove the content without painting a box over it. */
    public PdfRedaction withoutBox() {
        throw LicenseErrors.licenseException("PdfRedaction.withoutBox");
    }

    /** Stamp a label in each redacted region after the fill. */
    public PdfRedaction overlayText(String text, PdfColor color) {
        throw LicenseErrors.licenseException("PdfRedaction.overlayText");
    }

    /**
     * Overload without a colour; the overlay colour field starts as white.
     */
    public PdfRedaction overlayText(String text) {
        throw LicenseErrors.licenseException("PdfRedaction.overlayText");
    }

    public PdfRedaction overlayFont(PdfStandardFont font) {
        throw LicenseErrors.licenseException("PdfRedaction.overlayFont");
    }

    /**
     * Apply to one page.
     *
     * @return the report for that page
     */
    public PdfRedactionReport applyTo(PdfPage page) {
        throw LicenseErrors.licenseException("PdfRedaction.applyTo");
    }

    /** Apply to every page of the document. */
    public PdfRedactionReport applyTo(PdfDocument document) {
        // Every applyTo overload throws the same way, so no report is ever produced here.
        throw LicenseErrors.licenseException("PdfRedaction.applyTo");
    }

    /** Apply to the given zero-based pages. */
    public PdfRedactionReport applyTo(PdfDocument document, int... pageIndices) {
        // Indices are zero-based, as the document comment states.
        throw LicenseErrors.licenseException("PdfRedaction.applyTo");
    }

    /** Apply to pages the predicate selects. */
    public PdfRedactionReport applyTo(PdfDocument document, IntPredicate pages) {
        throw LicenseErrors.licenseException("PdfRedaction.applyTo");
    }
}
