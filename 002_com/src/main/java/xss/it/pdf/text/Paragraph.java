/*
 * Declares paragraph content that implements PdfContent and PdfSplittable, with setters that
 * return Paragraph so calls can be chained. As shown, every method here throws what
 * LicenseErrors.licenseException returns for a "Paragraph.method" label, including the static
 * factory and the interface overrides. No call therefore yields a value or a Paragraph instance.
 */
package xss.it.pdf.text;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.font.PdfFont;
import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.geom.PdfAlign;
import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.layout.PdfContent;
import xss.it.pdf.layout.PdfContentStyle;
import xss.it.pdf.layout.PdfSplittable;
import xss.it.pdf.render.PdfPage;

public final class Paragraph implements PdfContent, PdfSplittable {
    /**
     * Throws before returning, so this factory never hands out an instance and the chained setters
     * cannot be reached through it.
     */
    public static Paragraph of(String text) {throw LicenseErrors.licenseException("Paragraph.of");}
    public Paragraph text(String value) {throw LicenseErrors.licenseException("Paragraph.text");}
    public Paragraph font(PdfStandardFont font, float size) {throw LicenseErrors.licenseException("Paragraph.font");}
    /**
     * Both font overloads pass the same "Paragraph.font" label, so the exception text alone does
     * not tell the standard-font call from the PdfFont call.
     */
    public Paragraph font(PdfFont font, float size) {throw LicenseErrors.licenseException("Paragraph.font");}
    public Paragraph color(PdfColor color) {throw LicenseErrors.licenseException("Paragraph.color");}
    public Paragraph align(PdfAlign align) {throw LicenseErrors.licenseException("Paragraph.align");}
    public Paragraph direction(PdfTextDirection direction) {throw LicenseErrors.licenseException("Paragraph.direction");}
    public Paragraph lineSpacing(float multiple) {throw LicenseErrors.licenseException("Paragraph.lineSpacing");}
    public Paragraph firstLineIndent(float points) {throw LicenseErrors.licenseException("Paragraph.firstLineIndent");}
    public Paragraph spacing(float before, float after) {throw LicenseErrors.licenseException("Paragraph.spacing");}
    public float height(float width) {throw LicenseErrors.licenseException("Paragraph.height");}
    public float naturalWidth() {throw LicenseErrors.licenseException("Paragraph.naturalWidth");}
    public int lineCount(float width) {throw LicenseErrors.licenseException("Paragraph.lineCount");}
    /**
     * This four-argument draw and the six-argument override further down share the label
     * "Paragraph.draw", so the label alone does not say which one was called.
     */
    public float draw(PdfPage page, float x, float y, float width) {throw LicenseErrors.licenseException("Paragraph.draw");}
    public PdfAlign alignment() {throw LicenseErrors.licenseException("Paragraph.alignment");}
    public float fontSize() {throw LicenseErrors.licenseException("Paragraph.fontSize");}
    /**
     * The PdfContent and PdfSplittable overrides from here down throw too. A caller that measures,
     * draws or splits through those interfaces gets the exception instead of a width, height or
     * remainder.
     */
    @Override public float measureWidth(PdfContentStyle style) {throw LicenseErrors.licenseException("Paragraph.measureWidth");}
    @Override public float measureHeight(PdfContentStyle style, float width) {throw LicenseErrors.licenseException("Paragraph.measureHeight");}
    public Paragraph heading(int level) {throw LicenseErrors.licenseException("Paragraph.heading");}
    @Override public void draw(PdfPage page, PdfContentStyle style, float x, float y, float width, float height) {throw LicenseErrors.licenseException("Paragraph.draw");}
    @Override public float splitHeight(PdfContentStyle style, float width, float available) {throw LicenseErrors.licenseException("Paragraph.splitHeight");}
    @Override public PdfContent remainder(PdfContentStyle style, float width, float consumed) {throw LicenseErrors.licenseException("Paragraph.remainder");}
}
