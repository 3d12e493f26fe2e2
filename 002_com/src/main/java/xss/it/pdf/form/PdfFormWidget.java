package xss.it.pdf.form;

import com.daldevo.it.pdf.PdfKey;
import com.daldevo.it.pdf.ButtonWidget;
import com.daldevo.it.pdf.FormField;
import com.daldevo.it.pdf.FormRegistry;
import com.daldevo.it.pdf.PdfScripting;

import java.util.Map;

import xss.it.pdf.action.PdfAction;
import xss.it.pdf.action.PdfActionTrigger;
import xss.it.pdf.exceptions.PdfStateException;

/**
 * One widget belonging to a form field.
 */
public final class PdfFormWidget {
    /**
     * Position and size are final copies taken at construction. Later changes to the underlying
     * widget are not reflected here.
     */
    private final ButtonWidget control;
    private final float x;
    private final float y;
    private final float width;
    private final float height;
    private static final PdfKey additionalActionsKey;

    static {
        // Instances come only from FormRegistry through this constructor reference. The key is
        // assigned in the same block, right after registration.
        FormRegistry.setWidgetFactory(PdfFormWidget::new);
        additionalActionsKey = PdfKey.of("AA");
    }

    private PdfFormWidget(ButtonWidget control, float x, float y, float width, float height) {
        this.control = control;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * @return the field this widget belongs to.
     */
    public PdfFormField field() {
        // Each call builds a new wrapper around the widget's field.
        return PdfFormField.wrap(control.getField());
    }

    /** @return widget left edge in points. */
    public float x() {
        return x;
    }

    /** @return widget bottom edge in points. */
    public float y() {
        return y;
    }

    /** @return widget width in points. */
    public float width() {
        return width;
    }

    /** @return widget height in points. */
    public float height() {
        return height;
    }

    /** @return {@code true} when this is a check box or radio button that is checked. */
    public boolean checked() {
        // Widgets that are not buttons answer false, while setChecked throws for the same case.
        FormField.FieldType type = control.getFieldType();
        if (type != FormField.FieldType.CHECK_BOX
                && type != FormField.FieldType.RADIO_BUTTON) {
            return false;
        }
        return control.isChecked();
    }

    /**
     * Checks or clears this widget.
     *
     * @param checked the new checked state.
     */
    public void setChecked(boolean checked) {
        FormField.FieldType type = control.getFieldType();
        if (type != FormField.FieldType.CHECK_BOX
                && type != FormField.FieldType.RADIO_BUTTON) {
            throw new PdfStateException("the widget of '" + field().name()
                    + "' is not a check box or radio button, so it cannot be checked");
        }
        FormField field = control.getField();
        // Uses this widget's own index within its field, so it can reach widgets other than the
        // first. PdfFormField.setChecked always uses index 0.
        field.setChecked(field.indexOfItem(control), checked);
    }

    /**
     * @return the actions a viewer runs at this widget's events.
     */
    public Map<PdfActionTrigger, PdfAction> additionalActions() {
        // Reads /AA from the widget dictionary with the WIDGET trigger group. The field's own /AA
        // is read by PdfFormField.
        return PdfScripting.collectActions(control.getDictionary().getDict(additionalActionsKey),
                PdfScripting.TriggerGroup.WIDGET,
                control.getField().getForm().getDocument());
    }
}
