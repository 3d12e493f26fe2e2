package xss.it.pdf.form;

/**
 * Field categories supported by the form facade.
 */
public enum PdfFormFieldType {
    /**
     * PdfFormField.type() returns this for any field kind it has no case for.
     */
    UNKNOWN,
    PUSH_BUTTON,
    CHECK_BOX,
    RADIO_BUTTON,
    COMBO_BOX,
    LIST_BOX,
    TEXT_FIELD,
    SIGNATURE
}
