package xss.it.pdf.stamp;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.List;
import java.util.function.IntPredicate;

import xss.it.pdf.PdfDocument;
import xss.it.pdf.document.PdfLayer;
import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.render.PdfPage;

/** Fluent stamp configuration. */
public final class PdfStamp {

    /** Starts a text stamp. */
    public static PdfStamp text(String text) {
        // Every method here throws the exception from LicenseErrors.licenseException, tagged
        // "PdfStamp." plus the method name. Neither static entry point returns a stamp, so a
        // fluent chain stops at its first call.
        throw LicenseErrors.licenseException("PdfStamp.text");
    }

    /** Starts an image stamp from image bytes. */
    public static PdfStamp image(byte[] image) {
        // The image bytes are never read, so null or malformed input meets the same exception as
        // valid data.
        throw LicenseErrors.licenseException("PdfStamp.image");
    }

    /** Sets the text font and size. */
    public PdfStamp font(PdfStandardFont value, float size) {
        throw LicenseErrors.licenseException("PdfStamp.font");
    }

    /** Sets the stamp colour. */
    public PdfStamp color(PdfColor value) {
        throw LicenseErrors.licenseException("PdfStamp.color");
    }

    /** Sets the stamp opacity. */
    public PdfStamp opacity(float alpha) {
        throw LicenseErrors.licenseException("PdfStamp.opacity");
    }

    /** Sets the rotation. */
    public PdfStamp rotate(float value) {
        throw LicenseErrors.licenseException("PdfStamp.rotate");
    }

    /** Sets the placed width in points. */
    public PdfStamp width(float points) {
        throw LicenseErrors.licenseException("PdfStamp.width");
    }

    /** Sets the placed height in points. */
    public PdfStamp height(float points) {
        throw LicenseErrors.licenseException("PdfStamp.height");
    }

    /** Sets an explicit width and height. */
    public PdfStamp size(float w, float h) {
        throw LicenseErrors.licenseException("PdfStamp.size");
    }

    /** Anchors the stamp at a named position. */
    public PdfStamp at(PdfStampPosition value) {
        throw LicenseErrors.licenseException("PdfStamp.at");
    }

    /** Anchors the stamp at an exact coordinate. */
    public PdfStamp at(float x, float y) {
        // Both at overloads share the tag "PdfStamp.at", so the exception does not say whether a
        // named position or a coordinate was given.
        throw LicenseErrors.licenseException("PdfStamp.at");
    }

    /** Sets the margin in points from the page edge. */
    public PdfStamp margin(float points) {
        throw LicenseErrors.licenseException("PdfStamp.margin");
    }

    /** Sets an offset added to the placement. */
    public PdfStamp offset(float dx, float dy) {
        throw LicenseErrors.licenseException("PdfStamp.offset");
    }

    /** Tiles copies of the stamp across the page. */
    public PdfStamp tile() {
        throw LicenseErrors.licenseException("PdfStamp.tile");
    }

    /** Tiles copies of the stamp across the page with the given gaps. */
    public PdfStamp tile(float gapX, float gapY) {
        // Both tile overloads share the tag "PdfStamp.tile", and the gaps are never checked.
        throw LicenseErrors.licenseException("PdfStamp.tile");
    }

    /** Staggers alternate tile rows by {@code fraction}. */
    public PdfStamp stagger(float fraction) {
        throw LicenseErrors.licenseException("PdfStamp.stagger");
    }

    /** Places the stamp under existing page content. */
    public PdfStamp behind() {
        throw LicenseErrors.licenseException("PdfStamp.behind");
    }

    /** Sets whether the stamp is placed under page content. */
    public PdfStamp behind(boolean value) {
        // Both behind overloads share the tag "PdfStamp.behind".
        throw LicenseErrors.licenseException("PdfStamp.behind");
    }

    /** Sets whether the stamp is marked as an artifact. */
    public PdfStamp artifact(boolean value) {
        throw LicenseErrors.licenseException("PdfStamp.artifact");
    }

    /** Binds the stamp to an optional-content {@link PdfLayer}. */
    public PdfStamp layer(PdfLayer value) {
        throw LicenseErrors.licenseException("PdfStamp.layer");
    }

    /** Stamps a single page. */
    public PdfStamp applyTo(PdfPage page) {
        // All five applyTo overloads share the tag "PdfStamp.applyTo" and touch no page, so a
        // document or page list passed in is left unchanged. None returns this for further
        // chaining.
        throw LicenseErrors.licenseException("PdfStamp.applyTo");
    }

    /** Stamps the pages of {@code document}. */
    public PdfStamp applyTo(PdfDocument document) {
        throw LicenseErrors.licenseException("PdfStamp.applyTo");
    }

    /** Stamps the given page indices of {@code document}. */
    public PdfStamp applyTo(PdfDocument document, int... pageIndices) {
        throw LicenseErrors.licenseException("PdfStamp.applyTo");
    }

    /** Stamps the given pages. */
    public PdfStamp applyTo(List<PdfPage> pages) {
        throw LicenseErrors.licenseException("PdfStamp.applyTo");
    }

    /** Stamps the pages of {@code document} selected by {@code pages}. */
    public PdfStamp applyTo(PdfDocument document, IntPredicate pages) {
        throw LicenseErrors.licenseException("PdfStamp.applyTo");
    }
}
