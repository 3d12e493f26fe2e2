package xss.it.pdf.form;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.ArrayList;
import java.util.List;

/**
 * Specification for a combo box field.
 */
public final class PdfComboBox extends PdfFormFieldSpec<PdfComboBox> {
    private final List<String> optionList = new ArrayList<>();
    private int selectedIndex = -1;
    private float fontSize = 12f;

    /**
     * Always fails with the license error. PdfFormFieldSpec's constructor throws before the throw
     * in this body runs, so the field initializers above never reach a caller.
     */
    public PdfComboBox(String name){
            super(name);
            throw LicenseErrors.throwLicenseError("new PdfComboBox");
    }
    /**
     * Sets box options.
     *
     * @param options box options.
     * @return this spec for chaining.
     */
    public PdfComboBox options(String... options) {
            // Takes the options as varargs. Like every method in this class, it throws the license
            // error without storing anything.
            throw LicenseErrors.throwLicenseError("PdfComboBox.options");
    }

    /**
     * Returns box options.
     *
     * @return box options.
     */
    public List<String> options() {
            throw LicenseErrors.throwLicenseError("PdfComboBox.options");
    }

    /**
     * Sets the selected option index.
     *
     * @param index selected option index.
     * @return this spec for chaining.
     */
    public PdfComboBox select(int index) {
            // Takes a single index, where PdfListBox.select takes several. The index is not
            // range-checked here; the call throws the license error.
            throw LicenseErrors.throwLicenseError("PdfComboBox.select");
    }

    /**
     * Returns the selected option index.
     *
     * @return selected option index.
     */
    public int selectedIndex() {
            throw LicenseErrors.throwLicenseError("PdfComboBox.selectedIndex");
    }

    /**
     * Sets whether the combo box is editable.
     *
     * @param editable {@code true} to allow editing.
     * @return this spec for chaining.
     */
    public PdfComboBox editable(boolean editable) {
            // Both editable overloads throw the license error, so no editable state is kept.
            throw LicenseErrors.throwLicenseError("PdfComboBox.editable");
    }

    /**
     * Returns whether the combo box is editable.
     *
     * @return {@code true} when editing is allowed.
     */
    public boolean editable() {
            throw LicenseErrors.throwLicenseError("PdfComboBox.editable");
    }

    /**
     * Sets text font size in points.
     *
     * @param fontSize font size in points.
     * @return this spec for chaining.
     */
    public PdfComboBox fontSize(float fontSize) {
            throw LicenseErrors.throwLicenseError("PdfComboBox.fontSize");
    }

    /**
     * Returns text font size in points.
     *
     * @return font size in points.
     */
    public float fontSize() {
            throw LicenseErrors.throwLicenseError("PdfComboBox.fontSize");
    }

    @Override
    public PdfFormFieldType type() {
            throw LicenseErrors.throwLicenseError("PdfComboBox.type");
    }
}
