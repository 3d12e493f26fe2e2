/*
 * Every call to addElement throws the exception that LicenseErrors.licenseException builds for it.
 */
package xss.it.pdf.structure;

import com.daldevo.it.pdf.LicenseErrors;

public final class PdfStructureTree {
    public PdfStructNode addElement(String type) { throw LicenseErrors.licenseException("PdfStructureTree.addElement"); }
}
