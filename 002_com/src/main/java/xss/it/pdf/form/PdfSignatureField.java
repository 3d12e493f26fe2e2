/*
 * Specification for a signature field whose constructor and type() both end in the error
 * LicenseErrors builds, so no instance completes construction.
 */
package xss.it.pdf.form;

import com.daldevo.it.pdf.LicenseErrors;

/**
 * Specification for a signature field.
 */
public final class PdfSignatureField extends PdfFormFieldSpec<PdfSignatureField> {
    public PdfSignatureField(String name) {
            super(name);
            throw LicenseErrors.throwLicenseError("new PdfSignatureField");
    }

    @Override
    public PdfFormFieldType type() {
        throw LicenseErrors.throwLicenseError("PdfSignatureField.type");
    }
}
