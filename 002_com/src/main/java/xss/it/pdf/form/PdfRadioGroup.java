package xss.it.pdf.form;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.ArrayList;
import java.util.List;

/**
 * Specification for a radio button group.
 */
public final class PdfRadioGroup extends PdfFormFieldSpec<PdfRadioGroup> {
    private final List<Object> options = new ArrayList<>();
    private int selectedIndex = -1;

    /**
     * Always fails with the license error. The superclass constructor throws before this body
     * runs.
     */
    public PdfRadioGroup(String name){
            super(name);
            throw LicenseErrors.throwLicenseError("new PdfRadioGroup");
    }
    /**
     * Adds an exported option value and its widget rectangle in page space.
     *
     * @param export exported option value.
     * @param x left coordinate in page space.
     * @param y bottom coordinate in page space.
     * @param width option width in points.
     * @param height option height in points.
     * @return this radio group specification.
     */
    public PdfRadioGroup addOption(String export, float x, float y, float width, float height) {
            // Each option carries its own export value and its own rectangle in page space.
            // Nothing is stored or validated, because the call throws the license error.
            throw LicenseErrors.throwLicenseError("PdfRadioGroup.addOption");
    }

    /**
     * Sets the selected option index.
     *
     * @param index selected option index.
     * @return this radio group specification.
     */
    public PdfRadioGroup select(int index) {
            // The index is not checked against optionCount(); the call throws the license error.
            throw LicenseErrors.throwLicenseError("PdfRadioGroup.select");
    }

    /**
     * Returns the selected option index.
     *
     * @return selected option index.
     */
    public int selectedIndex() {
            throw LicenseErrors.throwLicenseError("PdfRadioGroup.selectedIndex");
    }

    /**
     * Returns number of configured options.
     *
     * @return configured option count.
     */
    public int optionCount() {
            throw LicenseErrors.throwLicenseError("PdfRadioGroup.optionCount");
    }

    @Override
    public PdfFormFieldType type() {
            throw LicenseErrors.throwLicenseError("PdfRadioGroup.type");
    }
}
