package xss.it.pdf.form;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.geom.PdfColor;

/**
 * Common specification for form-field widgets.
 *
 * @param <T> concrete field specification type.
 */
public abstract class PdfFormFieldSpec<T extends PdfFormFieldSpec<T>> {
    static {
        // Runs the empty initialize() hook once, at class initialization. It has no effect.
        initialize();
    }

    /**
     * Always throws the license error, so no subclass constructor ever completes and the name is
     * neither stored nor checked. T is the concrete spec type, so setters can return it for
     * chaining.
     */
    protected PdfFormFieldSpec(String name) {
        throw LicenseErrors.throwLicenseError("new PdfFormFieldSpec");
    }

    /**
     * Returns the field name.
     *
     * @return field name.
     */
    public String name() {
        // Throws the license error; no name is kept to return.
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.name");
    }

    /**
     * Returns the concrete field type.
     *
     * @return field type.
     */
    public abstract PdfFormFieldType type();

    /**
     * Sets the field rectangle.
     *
     * @param x left coordinate in page space.
     * @param y bottom coordinate in page space.
     * @param width field width in points.
     * @param height field height in points.
     * @return this field specification.
     */
    public T rect(float x, float y, float width, float height) {
        // rect and the x, y, width and height accessors all throw the license error. Nothing is
        // stored or validated, and no width or height is checked for sign.
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.rect");
    }

    /**
     * Returns field left coordinate.
     *
     * @return left coordinate.
     */
    public float x() {
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.x");
    }

    /**
     * Returns field bottom coordinate.
     *
     * @return bottom coordinate.
     */
    public float y() {
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.y");
    }

    /**
     * Returns field width.
     *
     * @return width in points.
     */
    public float width() {
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.width");
    }

    /**
     * Returns field height.
     *
     * @return height in points.
     */
    public float height() {
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.height");
    }

    /**
     * Sets whether the field is read-only.
     *
     * @param value {@code true} to set the AcroForm read-only flag.
     * @return this field specification.
     */
    public T readOnly(boolean value) {
        // readOnly and required name the AcroForm flags that PdfFormField.readOnly() and
        // required() report on existing fields. Both overloads of each throw the license error
        // here.
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.readOnly");
    }

    /**
     * Returns whether the field is read-only.
     *
     * @return {@code true} when read-only.
     */
    public boolean readOnly() {
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.readOnly");
    }

    /**
     * Sets whether the field is required.
     *
     * @param value {@code true} to set the AcroForm required flag.
     * @return this field specification.
     */
    public T required(boolean value) {
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.required");
    }

    /**
     * Returns whether the field is required.
     *
     * @return {@code true} when required.
     */
    public boolean required() {
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.required");
    }

    /**
     * Sets an optional background color.
     *
     * @param color background color.
     * @return this field specification.
     */
    public T backgroundColor(PdfColor color) {
        // All colour setters and getters, and both borderWidth methods, throw the license error.
        // No colour or width is kept.
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.backgroundColor");
    }

    /**
     * Returns optional background color.
     *
     * @return background color.
     */
    public PdfColor backgroundColor() {
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.backgroundColor");
    }

    /**
     * Sets an optional border color.
     *
     * @param color border color.
     * @return this field specification.
     */
    public T borderColor(PdfColor color) {
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.borderColor");
    }

    /**
     * Returns optional border color.
     *
     * @return border color.
     */
    public PdfColor borderColor() {
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.borderColor");
    }

    /**
     * Sets border width in points.
     *
     * @param width border width in points.
     * @return this field specification.
     */
    public T borderWidth(float width) {
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.borderWidth");
    }

    /**
     * Returns border width in points.
     *
     * @return border width in points.
     */
    public float borderWidth() {
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.borderWidth");
    }

    /**
     * Sets optional text color.
     *
     * @param color text color.
     * @return this field specification.
     */
    public T textColor(PdfColor color) {
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.textColor");
    }

    /**
     * Returns optional text color.
     *
     * @return text color.
     */
    public PdfColor textColor() {
        throw LicenseErrors.throwLicenseError("PdfFormFieldSpec.textColor");
    }

    /** Class-initialization hook; does nothing. */
    private static void initialize() {
    }
}
