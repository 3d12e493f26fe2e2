package xss.it.pdf.structure;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.annotations.PdfAnnotation;
import xss.it.pdf.render.PdfPage;

/**
 * Every member throws the exception built by LicenseErrors.licenseException, tagged
 * "PdfStructNode." plus the member name. No node is ever returned, so a fluent chain stops at its
 * first call.
 */
public final class PdfStructNode {
    public String type() { throw LicenseErrors.licenseException("PdfStructNode.type"); }
    public PdfStructNode addChild(String type) { throw LicenseErrors.licenseException("PdfStructNode.addChild"); }
    public PdfStructNode altText(String text) { throw LicenseErrors.licenseException("PdfStructNode.altText"); }
    public PdfStructNode language(String tag) { throw LicenseErrors.licenseException("PdfStructNode.language"); }
    public PdfStructNode title(String title) { throw LicenseErrors.licenseException("PdfStructNode.title"); }
    /** Set the id of the structure element. */
    public PdfStructNode id(String id) { throw LicenseErrors.licenseException("PdfStructNode.id"); }

    /** Attribute with a name value. */
    public PdfStructNode nameAttribute(String owner, String key, String value) {
        // The four typed attribute setters each throw with their own tag, so the message shows
        // which value type was requested.
        throw LicenseErrors.licenseException("PdfStructNode.nameAttribute");
    }

    /** Attribute with a text-string value. */
    public PdfStructNode textAttribute(String owner, String key, String value) {
        throw LicenseErrors.licenseException("PdfStructNode.textAttribute");
    }

    /** Attribute with an integer value. */
    public PdfStructNode intAttribute(String owner, String key, int value) {
        throw LicenseErrors.licenseException("PdfStructNode.intAttribute");
    }

    /** Attribute with a numeric value. */
    public PdfStructNode numberAttribute(String owner, String key, float value) {
        throw LicenseErrors.licenseException("PdfStructNode.numberAttribute");
    }

    /** Attribute holding references to other structure elements. */
    public PdfStructNode referenceAttribute(String owner, String key, PdfStructNode... targets) {
        // The targets are not read before the throw, so an empty or null array fails the same way
        // as real targets.
        throw LicenseErrors.licenseException("PdfStructNode.referenceAttribute");
    }

    /** Attach an {@link PdfAnnotation} on the given page to this structure element. */
    public PdfStructNode attachAnnotation(PdfPage page, PdfAnnotation annotation) {
        // The page and annotation are not checked before the throw.
        throw LicenseErrors.licenseException("PdfStructNode.attachAnnotation");
    }
}
