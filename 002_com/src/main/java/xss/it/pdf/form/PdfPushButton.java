package xss.it.pdf.form;

import com.daldevo.it.pdf.LicenseErrors;

/**
 * Specification for a push button field.
 */
public final class PdfPushButton extends PdfFormFieldSpec<PdfPushButton> {
    private String caption = "";

    /**
     * Always fails with the license error. The superclass constructor throws before this body
     * runs, so the empty caption default never reaches a caller.
     */
    public PdfPushButton(String name){
            super(name);
            throw LicenseErrors.throwLicenseError("new PdfPushButton");
    }
    /**
     * Sets visible caption text.
     *
     * @param caption visible caption.
     * @return this field specification.
     */
    public PdfPushButton caption(String caption) {
        // A null caption is not checked here; the call throws the license error.
        throw LicenseErrors.throwLicenseError("PdfPushButton.caption");
    }

    /**
     * Returns visible caption text.
     *
     * @return visible caption.
     */
    public String caption() {
        throw LicenseErrors.throwLicenseError("PdfPushButton.caption");
    }

    /**
     * Sets caption font size in points.
     *
     * @param fontSize caption font size in points.
     * @return this field specification.
     */
    public PdfPushButton fontSize(float fontSize) {
        throw LicenseErrors.throwLicenseError("PdfPushButton.fontSize");
    }

    /**
     * Returns caption font size in points.
     *
     * @return caption font size in points.
     */
    public float fontSize() {
        throw LicenseErrors.throwLicenseError("PdfPushButton.fontSize");
    }

    @Override
    public PdfFormFieldType type() {
        throw LicenseErrors.throwLicenseError("PdfPushButton.type");
    }
}
