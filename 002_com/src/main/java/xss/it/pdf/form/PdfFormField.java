package xss.it.pdf.form;

import com.daldevo.it.pdf.PdfKey;
import com.daldevo.it.pdf.Chars;
import com.daldevo.it.pdf.FormField;
import com.daldevo.it.pdf.PdfScripting;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import xss.it.pdf.action.PdfAction;
import xss.it.pdf.action.PdfActionTrigger;
import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.exceptions.PdfStateException;
import xss.it.pdf.exceptions.PdfValueRejectedException;

/**
 * A snapshot of a form field.
 */
public final class PdfFormField {
    /**
     * Key of the field's /AA dictionary. It is built once and shared by every instance.
     */
    private static final PdfKey additionalActionsKey = PdfKey.of("AA");
    private final FormField field;

    /**
     * Holds the live FormField. Getters read it on every call and setters write through to it.
     */
    private PdfFormField(FormField field) {
        this.field = field;
    }

    /**
     * Package-private factory used by PdfForm and PdfFormWidget. Every call makes a new wrapper,
     * so two wrappers of one field are never the same object.
     */
    static PdfFormField wrap(FormField field) {
        return new PdfFormField(field);
    }
    /**
     * @return fully qualified field name.
     */
    public String name() {
        return field.getFullyQualifiedName().toString();
    }

    /**
     * @return field type category.
     */
    public PdfFormFieldType type() {
        // Maps the listed kinds one to one. Any kind without a case here becomes UNKNOWN.
        return switch (field.getFieldKind()) {
            case PUSH_BUTTON -> PdfFormFieldType.PUSH_BUTTON;
            case CHECK_BOX -> PdfFormFieldType.CHECK_BOX;
            case RADIO_BUTTON -> PdfFormFieldType.RADIO_BUTTON;
            case COMBO_BOX -> PdfFormFieldType.COMBO_BOX;
            case LIST_BOX -> PdfFormFieldType.LIST_BOX;
            case TEXT_FIELD -> PdfFormFieldType.TEXT_FIELD;
            case SIGNATURE -> PdfFormFieldType.SIGNATURE;
            default -> PdfFormFieldType.UNKNOWN;
        };
    }

    /**
     * @return the field value as text.
     */
    public String value() {
        return field.getValue().toString();
    }

    /**
     * @return the default field value as text.
     */
    public String defaultValue() {
        return field.getDefaultValue().toString();
    }

    /**
     * @return {@code true} when the Acroform read-only flag is enabled.
     */
    public boolean readOnly() {
        // Mask 1 is bit 1 of /Ff. Unlike required(), this tests the raw flags directly.
        return (field.getFlags() & 1) != 0;
    }

    /**
     * @return {@code true} when the Acroform required flag is enabled.
     */
    public boolean required() {
        return field.isRequired();
    }

    /**
     * @return export option values for choice fields; empty for other field categories.
     */
    public List<String> options() {
        // Reads export values. optionLabels() walks the same indices with getDisplayValue, so the
        // two lists pair up index for index.
        if (type() != PdfFormFieldType.COMBO_BOX && type() != PdfFormFieldType.LIST_BOX) {
            return List.of();
        }
        int count = field.getOptionCount();
        List<String> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(field.getExportValue(i).toString());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns the display labels of a choice field's options.
     *
     * <p>Unlike {@link #options()}, which returns the export values, these are the
     * labels, paired index-for-index with {@code options()}.</p>
     *
     * @return display labels for choice fields; empty for other field categories.
     */
    public List<String> optionLabels() {
        if (type() != PdfFormFieldType.COMBO_BOX && type() != PdfFormFieldType.LIST_BOX) {
            return List.of();
        }
        int count = field.getOptionCount();
        List<String> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(field.getDisplayValue(i).toString());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * @return the raw field-flags bit set ({@code /Ff}).
     */
    public int flags() {
        return field.getFlags();
    }

    /**
     * @return {@code true} for a multi-line text field.
     */
    public boolean multiline() {
        // 4096 is 1 << 12, which is bit 13 of /Ff when bits are counted from 1.
        return hasFlag(4096);
    }

    /**
     * @return {@code true} for a password text field.
     */
    public boolean password() {
        // 8192 is 1 << 13, bit 14.
        return hasFlag(8192);
    }

    /**
     * @return {@code true} when the text field does not scroll.
     */
    public boolean doNotScroll() {
        // 8388608 is 1 << 23, bit 24.
        return hasFlag(8388608);
    }

    /**
     * @return {@code true} for a comb text field.
     */
    public boolean comb() {
        // 16777216 is 1 << 24, bit 25.
        return hasFlag(16777216);
    }

    /**
     * @return {@code true} for a multi-select list box.
     */
    public boolean multiSelect() {
        // 0x200000 is 1 << 21, bit 22. Only list boxes report it, so a combo box with this bit set
        // still answers false.
        return type() == PdfFormFieldType.LIST_BOX && (field.getFlags() & 0x200000) != 0;
    }

    /**
     * Text-field flags only count on text fields. Any other kind answers false whatever its bits
     * are.
     */
    private boolean hasFlag(int flag) {
        return type() == PdfFormFieldType.TEXT_FIELD && (field.getFlags() & flag) != 0;
    }

    /**
     * Returns the option indices currently selected on a combo or list box.
     *
     * @return zero-based selected option indices; empty for other field categories.
     */
    public List<Integer> selectedOptionIndices() {
        if (type() != PdfFormFieldType.COMBO_BOX && type() != PdfFormFieldType.LIST_BOX) {
            return List.of();
        }
        // Indices come out in ascending order. An empty list means nothing is selected or the
        // field has no options.
        List<Integer> result = new ArrayList<>();
        int count = field.getOptionCount();
        for (int i = 0; i < count; i++) {
            if (field.isOptionSelected(i)) {
                result.add(i);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * @return {@code true} for check boxes and radio buttons whose value is not {@code Off}.
     */
    public boolean checked() {
        if (type() != PdfFormFieldType.CHECK_BOX && type() != PdfFormFieldType.RADIO_BUTTON) {
            return false;
        }
        // Any value other than the exact string Off counts as checked, including an empty value.
        return !"Off".equals(value());
    }

    /**
     * Sets a text, rich-text, file-select or combo box field's value.
     *
     * <p>The value must not exceed the field's {@code /MaxLen}, and the field's
     * keystroke or validate script may reject it. Button and choice fields have
     * dedicated setters ({@link #setChecked(boolean)}, {@link #selectOption(int)}).</p>
     *
     * @param value the new value, non-null.
     */
    public void setValue(String value) {
        // Checks run in a fixed order: null first, then the field type, then /MaxLen, all before
        // the field's scripts see the value. Length is counted in code points. For example, with
        // /MaxLen 3, "a" + U+1F600 + "b" has length 4 but 3 code points, so it passes.
        if (value == null) {
            throw new PdfArgumentException("value must not be null");
        }
        requireType("setValue applies to text and combo fields; use setChecked or selectOption",
                FormField.FieldType.TEXT, FormField.FieldType.RICH_TEXT,
                FormField.FieldType.FILE, FormField.FieldType.COMBO_BOX);
        // This is 0 when the field sets no limit, which skips the length check.
        int maxLength = maxLength();
        if (maxLength > 0 && value.codePointCount(0, value.length()) > maxLength) {
            throw new PdfArgumentException("the field '" + name() + "' declares /MaxLen " + maxLength
                    + " and the value is " + value.codePointCount(0, value.length()) + " characters");
        }
        // Goes through UTF-8 bytes into Chars.fromUtf8. A false answer from setValue becomes
        // PdfValueRejectedException.
        requireAccepted(field.setValue(Chars.fromUtf8(PdfKey.of(value.getBytes(
                        StandardCharsets.UTF_8)).view())));
    }

    /**
     * Compares the low-level FieldType, which separates TEXT, RICH_TEXT and FILE. The message
     * shows the coarser category from type().
     */
    private void requireType(String message, FormField.FieldType... allowed) {
        FormField.FieldType type = field.getType();
        for (FormField.FieldType candidate : allowed) {
            if (candidate == type) {
                return;
            }
        }
        throw new PdfStateException("the field '" + name() + "' is a " + this.type() + ": " + message);
    }

    private void requireAccepted(boolean accepted) {
        if (!accepted) {
            throw new PdfValueRejectedException(name(), "the field '" + name()
                    + "' refused the value: its keystroke or validate script rejected it");
        }
    }

    /**
     * @return the actions a viewer runs at this field's events.
     */
    public Map<PdfActionTrigger, PdfAction> additionalActions() {
        // Reads /AA from the field's own dictionary with the FIELD trigger group. Widget-level
        // actions come from PdfFormWidget.additionalActions().
        return PdfScripting.collectActions(
                field.getFieldDict().getDict(additionalActionsKey),
                PdfScripting.TriggerGroup.FIELD, field.getForm().getDocument());
    }

    /**
     * @return the field's alternate (tooltip) name.
     */
    public String alternateName() {
        return field.getTooltip().toString();
    }

    /**
     * @return the field's mapping name.
     */
    public String mappingName() {
        return field.getMappingName().toString();
    }

    /**
     * @return {@code /MaxLen}, or {@code 0} when the field sets no limit.
     */
    public int maxLength() {
        // A negative getMaxLen result is clamped to 0, meaning no limit.
        return Math.max(0, field.getMaxLen());
    }

    /**
     * Checks or clears a check box or radio button through its first widget.
     *
     * @param checked {@code true} for the on state, {@code false} for off.
     */
    public void setChecked(boolean checked) {
        // Acts on item 0 only. To check another widget of the same field, use
        // PdfFormWidget.setChecked.
        requireType("setChecked applies to check boxes and radio buttons",
                FormField.FieldType.CHECK_BOX, FormField.FieldType.RADIO_BUTTON);
        // Without this check, index 0 would be passed for a widget that does not exist.
        if (field.getItemCount() == 0) {
            throw new PdfStateException("the field '" + name() + "' has no widget, so there is nothing to check");
        }
        field.setChecked(0, checked);
    }

    /**
     * Selects one option of a combo or list box.
     *
     * @param index zero-based option index.
     */
    public void selectOption(int index) {
        requireType("selectOption applies to combo and list boxes",
                FormField.FieldType.COMBO_BOX, FormField.FieldType.LIST_BOX);
        // The range is checked against getOptionCount() before the field's scripts run. An empty
        // option list rejects every index.
        int count = field.getOptionCount();
        if (index < 0 || index >= count) {
            throw new PdfArgumentException("option index " + index
                    + " is out of range for the field '" + name() + "', which has " + count + " options");
        }
        requireAccepted(field.selectOption(index));
    }

    /**
     * Selects several options of a combo or list box at once.
     *
     * @param indices zero-based option indices.
     */
    public void setSelectedOptions(List<Integer> indices) {
        // Nulls are rejected before the type check. No range or duplicate check happens here; the
        // list goes to selectOptions as given.
        if (indices == null) {
            throw new PdfArgumentException("indices must not be null");
        }
        for (Integer value : indices) {
            if (value == null) {
                throw new PdfArgumentException("indices must not contain null");
            }
        }
        requireType("setSelectedOptions applies to combo and list boxes",
                FormField.FieldType.COMBO_BOX, FormField.FieldType.LIST_BOX);
        requireAccepted(field.selectOptions(indices));
    }

    /** Resets the field to its default value. */
    public void reset() {
        field.reset();
    }
}
