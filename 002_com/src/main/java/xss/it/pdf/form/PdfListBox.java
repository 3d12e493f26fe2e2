package xss.it.pdf.form;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.ArrayList;
import java.util.List;

/**
 * Specification for a list box field.
 */
public final class PdfListBox extends PdfFormFieldSpec<PdfListBox> {
    private final List<String> options = new ArrayList<>();
    private final List<Integer> selectedIndices = new ArrayList<>();
    private float fontSize = 12f;

    /**
     * Always fails with the license error. The superclass constructor throws first, so the
     * defaults above never reach a caller.
     */
    public PdfListBox(String name){
        super(name);
        throw LicenseErrors.throwLicenseError("new PdfListBox");
    }
    /**
     * Sets list options.
     *
     * @param options list options.
     * @return this field specification.
     */
    public PdfListBox options(String... options) {
        throw LicenseErrors.throwLicenseError("PdfListBox.options");
    }

    /**
     * Returns list options.
     *
     * @return list options.
     */
    public List<String> options() {
            throw LicenseErrors.throwLicenseError("PdfListBox.options");
    }

    /**
     * Sets selected option indices.
     *
     * @param indices selected option indices.
     * @return this field specification.
     */
    public PdfListBox select(int... indices) {
            // Takes several indices, where PdfComboBox.select takes one. No range or duplicate
            // check is made; the call throws the license error.
            throw LicenseErrors.throwLicenseError("PdfListBox.select");
    }

    /**
     * Returns selected option indices.
     *
     * @return selected option indices.
     */
    public List<Integer> selectedIndices() {
            throw LicenseErrors.throwLicenseError("PdfListBox.selectedIndices");
    }

    /**
     * Sets multi-select mode.
     *
     * @param multiSelect {@code true} to allow multiple selected options.
     * @return this field specification.
     */
    public PdfListBox multiSelect(boolean multiSelect) {
            // Both multiSelect overloads throw the license error. PdfFormField.multiSelect()
            // reports the mode for fields already in a document.
            throw LicenseErrors.throwLicenseError("PdfListBox.multiSelect");
    }

    /**
     * Returns multi-select mode.
     *
     * @return {@code true} when multiple selected options are allowed.
     */
    public boolean multiSelect() {
            throw LicenseErrors.throwLicenseError("PdfListBox.multiSelect");
    }

    /**
     * Sets text font size in points.
     *
     * @param fontSize font size in points.
     * @return this field specification.
     */
    public PdfListBox fontSize(float fontSize) {
            // Both fontSize overloads throw the license error, so the 12-point default is never
            // read.
            throw LicenseErrors.throwLicenseError("PdfListBox.fontSize");
    }

    /**
     * Returns text font size in points.
     *
     * @return font size in points.
     */
    public float fontSize() {
            throw LicenseErrors.throwLicenseError("PdfListBox.fontSize");
    }

    @Override
    public PdfFormFieldType type() {
            throw LicenseErrors.throwLicenseError("PdfListBox.type");
    }
}
