/*
 * Declares a text form field whose getters and fluent setters all throw the exception built by
 * LicenseErrors.licenseException, each labelled with the member's own name, so no call completes
 * normally.
 */
package xss.it.pdf.form;

import com.daldevo.it.pdf.LicenseErrors;

/**
 * A PDF text field (plain text, or a password when flagged).
 */
public final class PdfTextField extends PdfFormFieldSpec<PdfTextField> {
    private String text = "";
    private float fontSizePoints = 12f;

    /**
     * super(name) has to run first, as Java requires, and the throw then aborts construction, so
     * callers get the exception instead of an instance.
     */
    public PdfTextField(String name) { super(name); throw LicenseErrors.licenseException("new PdfTextField"); }

    /**
     * The setter returns PdfTextField, the self type given to PdfFormFieldSpec, so it fits a
     * chained style, but it throws before returning anything.
     */
    public PdfTextField value(String value) { throw LicenseErrors.licenseException("PdfTextField.value"); }
    public String value() { throw LicenseErrors.licenseException("PdfTextField.value"); }

    public PdfTextField multiline(boolean multiline) { throw LicenseErrors.licenseException("PdfTextField.multiline"); }
    public boolean multiline() { throw LicenseErrors.licenseException("PdfTextField.multiline"); }

    public PdfTextField password(boolean password) { throw LicenseErrors.licenseException("PdfTextField.password"); }
    public boolean password() { throw LicenseErrors.licenseException("PdfTextField.password"); }

    public PdfTextField maxLength(int maxLength) { throw LicenseErrors.licenseException("PdfTextField.maxLength"); }
    public int maxLength() { throw LicenseErrors.licenseException("PdfTextField.maxLength"); }

    public PdfTextField fontSize(float fontSize) { throw LicenseErrors.licenseException("PdfTextField.fontSize"); }
    public float fontSize() { throw LicenseErrors.licenseException("PdfTextField.fontSize"); }

    @Override public PdfFormFieldType type() { throw LicenseErrors.licenseException("PdfTextField.type"); }
}
