/*
 * Declares a find-and-replace request built from a literal or regex pattern, refined by chained
 * settings, and applied to a page or document to get a PdfTextReplaceReport. As shown, every
 * method throws what LicenseErrors.licenseException returns for a "PdfTextReplacement.method"
 * label, so no instance or report is ever produced.
 */
package xss.it.pdf.text;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.PdfDocument;
import xss.it.pdf.font.PdfFont;
import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.render.PdfPage;

public final class PdfTextReplacement {
    public static PdfTextReplacement of(String find, String replacement) {throw LicenseErrors.licenseException("PdfTextReplacement.of");}
    public static PdfTextReplacement ofRegex(String regex, String replacement) {throw LicenseErrors.licenseException("PdfTextReplacement.ofRegex");}
    public PdfTextReplacement ignoringCase() {throw LicenseErrors.licenseException("PdfTextReplacement.ignoringCase");}
    public PdfTextReplacement wholeWord() {throw LicenseErrors.licenseException("PdfTextReplacement.wholeWord");}
    public PdfTextReplacement within(PdfRect area) {throw LicenseErrors.licenseException("PdfTextReplacement.within");}
    public PdfTextReplacement limit(int max) {throw LicenseErrors.licenseException("PdfTextReplacement.limit");}
    public PdfTextReplacement layout(PdfReplaceLayout layout) {throw LicenseErrors.licenseException("PdfTextReplacement.layout");}
    public PdfTextReplacement fallbackFont(PdfFont font) {throw LicenseErrors.licenseException("PdfTextReplacement.fallbackFont");}
    /**
     * Both fallbackFont overloads use one label, so the message does not show which font type was
     * passed.
     */
    public PdfTextReplacement fallbackFont(PdfStandardFont font) {throw LicenseErrors.licenseException("PdfTextReplacement.fallbackFont");}
    public PdfTextReplaceReport applyTo(PdfPage page) {throw LicenseErrors.licenseException("PdfTextReplacement.applyTo");}
    public PdfTextReplaceReport applyTo(PdfDocument document) {throw LicenseErrors.licenseException("PdfTextReplacement.applyTo");}
    /**
     * Java picks the non-varargs overload for applyTo(document) with no indices, so this one is
     * chosen only when a second argument is written. All three overloads share one label.
     */
    public PdfTextReplaceReport applyTo(PdfDocument document, int... pageIndices) {throw LicenseErrors.licenseException("PdfTextReplacement.applyTo");}
}
