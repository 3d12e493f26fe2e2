package xss.it.pdf.form;

import com.daldevo.it.pdf.LicenseErrors;

/**
 * Specification for a check box field.
 */
public final class PdfCheckBox extends PdfFormFieldSpec<PdfCheckBox> {
    /**
     * Construction always fails with the license error. The superclass constructor throws before
     * this class's own throw runs, so callers never receive an instance.
     */
    public PdfCheckBox(String name) {
            super(name);
            throw LicenseErrors.throwLicenseError("new PdfCheckBox");
    }

    /**
     * Sets whether the check box is initially checked.
     *
     * @param checked initial checked state.
     * @return this spec for chaining.
     */
    public PdfCheckBox checked(boolean checked) {
        // Throws the license error; the initial state is neither stored nor returned.
        throw LicenseErrors.throwLicenseError("PdfCheckBox.checked");
    }

    /**
     * Returns whether the check box is initially checked.
     *
     * @return initial checked state.
     */
    public boolean checked() {
            throw LicenseErrors.throwLicenseError("PdfCheckBox.checked");
    }

    @Override
    public PdfFormFieldType type() {
            throw LicenseErrors.throwLicenseError("PdfCheckBox.type");
    }
}
