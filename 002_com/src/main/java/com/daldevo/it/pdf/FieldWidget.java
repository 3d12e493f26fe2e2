package com.daldevo.it.pdf;

/**
 * The widget of a form field on a page: the annotation that shows one control of a field, with
 * what drawing its appearance needs (box, rotation, border, colours, font size) and the mouse
 * handling of an interactive form.
 */
public class FieldWidget extends WidgetAnnotation {

    /** Whether an appearance is drawn for a new value or for the value the field holds. */
    public enum ValueChange {
        kValueUnchanged, kValueChanged
    }

    private static final PdfKey RECT_KEY = PdfKey.of("Rect");

    private final ButtonWidget widget;

    public FieldWidget(AnnotationModel annot, Context context, ButtonWidget widget) {
        super(annot, context);
        this.widget = widget;
    }

    /** The form control this widget shows. */
    public ButtonWidget widget() {
        return widget;
    }

    public FormField getField() {
        return widget.getField();
    }

    public FormField.FieldKind getFieldKind() {
        return widget.getField().getFieldKind();
    }

    /** The page view the widget is on; same as {@link #getContext()}. */
    public Context getOwner() {
        return getContext();
    }

    public CoreDocument document() {
        return getContext().getManager().getDocument();
    }

    // ── Geometry ────────────────────────────────────────────────────

    /** The normalized /Rect. */
    public FloatRect2 getRect() {
        return getAnnotation().getRect();
    }

    public void setRect(FloatRect2 rect) {
        getWidgetDict().setRectangle(RECT_KEY, rect);
    }

    /** The appearance box: the rectangle at the origin, turned by the control's rotation. */
    public FloatRect2 rect() {
        return appearanceRect(getRect(), widget.getRotation());
    }

    /** The matrix that turns the appearance box back onto the rectangle. */
    public Matrix matrix() {
        return appearanceMatrix(getRect(), widget.getRotation());
    }

    /** The appearance box inside the border (twice the width for beveled and inset borders). */
    public FloatRect2 bounds() {
        BorderStyle style = borderStyle();
        float width = borderWidth() * (style == BorderStyle.BEVELED || style == BorderStyle.INSET ? 2 : 1);
        FloatRect2 box = rect().deflate(width, width);
        return box.isEmpty() ? rect() : box;
    }

    /** A rectangle's appearance box: at the origin, width and height swapped at 90 and 270 degrees. */
    public static FloatRect2 appearanceRect(FloatRect2 rect, int rotation) {
        FloatRect2 box = rect.normalize();
        int turn = Math.floorMod(rotation, 360);
        return turn == 90 || turn == 270
            ? new FloatRect2(0, 0, box.getHeight(), box.getWidth())
            : new FloatRect2(0, 0, box.getWidth(), box.getHeight());
    }

    /** The matrix that maps an appearance box turned by {@code rotation} onto the rectangle's size. */
    public static Matrix appearanceMatrix(FloatRect2 rect, int rotation) {
        FloatRect2 box = rect.normalize();
        float width = box.getWidth();
        float height = box.getHeight();
        return switch (Math.floorMod(rotation, 360)) {
            case 90 -> new Matrix(0, 1, -1, 0, width, 0);
            case 180 -> new Matrix(-1, 0, 0, -1, width, height);
            case 270 -> new Matrix(0, -1, 1, 0, 0, height);
            default -> Matrix.IDENTITY;
        };
    }

    // ── Border, colours and font ────────────────────────────────────

    /** Same as {@link #getBorderWidth()}. */
    public int borderWidth() {
        return getBorderWidth();
    }

    /** Same as {@link #getBorderWidth()}. */
    public int getLineWidth() {
        return getBorderWidth();
    }

    /** Same as {@link #setBorderWidth(int)}. */
    public void setLineWidth(int width) {
        setBorderWidth(width);
    }

    /** Same as {@link #getBorderStyle()}. */
    public BorderStyle borderStyle() {
        return getBorderStyle();
    }

    /** /MK /BC, or null. */
    public DeviceColor borderColor() {
        return widget.getBorderColor();
    }

    /** /MK /BG, or null. */
    public DeviceColor backgroundColor() {
        return widget.getBackgroundColor();
    }

    /** The colour of the default appearance, black when it sets none. */
    public DeviceColor textColor() {
        DeviceColor color = widget.getDefaultAppearance().parseColor();
        return color != null ? color : DeviceColor.gray(0);
    }

    /** The font size of the default appearance; 0 asks for an automatic size. */
    public float fontSize() {
        return widget.getFontSizeOrDefault();
    }

    /** The dictionary whose appearance resources hold the widget's fonts: the annotation itself. */
    public PdfDictionary fontResources() {
        return getWidgetDict();
    }

    // ── Appearance ──────────────────────────────────────────────────

    /**
     * The value a format action gives the field for display, or null when none does, and the
     * field's own value is shown.
     */
    public Chars getCurrentValue() {
        return getContext().getManager().getFormState().formatValue(getField());
    }

    /**
     * Draws the widget's appearance streams for its field type: with {@code value} as the text
     * shown, or the field's value when it is null.
     */
    public void setValue(Chars value, ValueChange change) {
        FormField field = getField();
        PdfDictionary appearance = getAppearanceDict();
        switch (field.getType()) {
            case PUSH_BUTTON -> FormAppearances.drawPushButton(document(), getWidgetDict());
            case CHECK_BOX -> FormAppearances.drawCheckButton(this, appearance);
            case RADIO_BUTTON -> FormAppearances.drawRadioButton(this, appearance);
            case COMBO_BOX -> FormAppearances.drawComboBox(this, appearance, value != null ? value : field.getValue());
            case LIST_BOX -> FormAppearances.drawListBox(this, appearance);
            case TEXT, RICH_TEXT, FILE -> FormAppearances.drawTextField(this, appearance, value != null ? value : field.getValue());
            default -> {
                // Signature and unknown fields keep their appearance.
            }
        }
    }

    // ── Mouse ───────────────────────────────────────────────────────

    /** The pointer enters: the field's enter action runs. */
    @Override
    protected void onMouseEnter(int modifiers) {
        runFieldAction(AdditionalActions.EventType.CURSOR_ENTER, modifiers);
    }

    /** The pointer leaves: the field's exit action runs. */
    @Override
    protected void onMouseExit(int modifiers) {
        runFieldAction(AdditionalActions.EventType.CURSOR_EXIT, modifiers);
    }

    /** A button goes down over the widget: it takes focus and the down action runs. */
    @Override
    protected boolean onMouseDown(int modifiers, PointF point) {
        getContext().getManager().requestFocus(this);
        runFieldAction(AdditionalActions.EventType.BUTTON_DOWN, modifiers);
        return true;
    }

    /**
     * A button comes up over the widget: a check box or radio button toggles, then the up action
     * runs (the widget's /A when it has no up action).
     */
    @Override
    protected boolean onMouseUp(int modifiers, PointF point) {
        FormField field = getField();
        if (!field.isReadOnly() && (field.getType() == FormField.FieldType.CHECK_BOX
                || field.getType() == FormField.FieldType.RADIO_BUTTON)) {
            int index = field.indexOfItem(widget);
            boolean on = !widget.isChecked();
            if (on || field.getType() == FormField.FieldType.CHECK_BOX) {
                field.setChecked(index, on);
            }
        }
        runFieldAction(AdditionalActions.EventType.BUTTON_UP, modifiers);
        return true;
    }

    @Override
    protected boolean onMouseMove(int modifiers, PointF point) {
        return true;
    }

    /** The widget takes focus, unless its field is read-only: the focus action runs. */
    @Override
    protected boolean onFocus() {
        if (getField().isReadOnly()) {
            return false;
        }
        runFieldAction(AdditionalActions.EventType.GET_FOCUS, 0);
        return true;
    }

    /** The widget loses focus: the blur action runs. */
    @Override
    protected boolean onBlur() {
        runFieldAction(AdditionalActions.EventType.LOSE_FOCUS, 0);
        return true;
    }

    private void runFieldAction(AdditionalActions.EventType event, int modifiers) {
        Action action = getActionFor(event);
        if (!action.isPresent()) {
            return;
        }
        FieldState state = new FieldState();
        state.shiftDown = (modifiers & 1) != 0;
        state.ctrlDown = (modifiers & 2) != 0;
        state.value = getField().getValue();
        getContext().getManager().runFieldActionDeferred(action, event, getField(), state);
    }
}
