package com.daldevo.it.pdf;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The interactive form of a session: it listens to its {@link AcroForm}, lets the field scripts
 * accept or refuse new values, draws the appearances of changed fields again, and carries out the
 * form actions (hide, submit, reset).
 */
public final class FormState implements AcroForm.FormListener {
    private final FormManager manager;
    private final AcroForm form;
    private boolean calculationEnabled = true;

    public FormState(FormManager manager, AcroForm form) {
        this.manager = manager;
        this.form = form;
        form.setListener(this);
    }

    public AcroForm getForm() {
        return form;
    }

    /** Same as {@link #getForm()}. */
    public AcroForm getAcroForm() {
        return form;
    }

    public boolean isCalculationEnabled() {
        return calculationEnabled;
    }

    public void setCalculationEnabled(boolean enabled) {
        calculationEnabled = enabled;
    }

    // ── Widgets ─────────────────────────────────────────────────────

    /** The widget of a control on its page, or null when the control is on no page. */
    public FieldWidget widgetFor(ButtonWidget control) {
        if (control == null) {
            return null;
        }
        int pageIndex = manager.findPageIndex(control.getDictionary());
        Context context = pageIndex >= 0 ? manager.getControllerAt(pageIndex) : null;
        return context != null ? context.widgetFor(control) : null;
    }

    /** The widgets of every control of a field. */
    public List<FieldWidget> widgetsFor(FormField field) {
        List<FieldWidget> widgets = new ArrayList<>();
        for (int i = 0; i < field.getItemCount(); i++) {
            FieldWidget widget = widgetFor(field.getItem(i));
            if (widget != null) {
                widgets.add(widget);
            }
        }
        return widgets;
    }

    /** The widgets of the fields named {@code name} or below it. */
    public List<FieldWidget> findFields(Chars name) {
        List<FieldWidget> widgets = new ArrayList<>();
        for (int i = 0; i < form.getFieldCount(name); i++) {
            FormField field = form.getFieldAt(i, name);
            if (field != null) {
                widgets.addAll(widgetsFor(field));
            }
        }
        return widgets;
    }

    // ── Values and appearances ──────────────────────────────────────

    /**
     * The value a field's format action gives it for display, or null, when the field shows its
     * own value: without scripting, or without a JavaScript format action.
     */
    public Chars formatValue(FormField field) {
        Action action = field.getAdditionalActions().action(AdditionalActions.EventType.FORMAT);
        if (!manager.isScriptingAvailable() || action.type() != Action.Type.JAVASCRIPT || action.javascript().isEmpty()) {
            return null;
        }
        Chars[] value = {field.getValue()};
        try (ScriptHost.JsSessionScope scope = new ScriptHost.JsSessionScope(manager.getJsSession())) {
            scope.handler().onFieldFormat(field, value);
            scope.handler().execute(action.javascript());
        }
        return value[0];
    }

    /** Draws the appearances of a field's widgets showing {@code value} (the field's own when null). */
    public void updateAppearances(FormField field, Chars value) {
        for (FieldWidget widget : widgetsFor(field)) {
            widget.setValue(value, FieldWidget.ValueChange.kValueChanged);
        }
    }

    /** A field's widgets changed: each page they are on is told. */
    public void notifyControllers(FormField field) {
        for (FieldWidget widget : widgetsFor(field)) {
            manager.forwardToControllers(widget);
        }
    }

    /** A field's value changed: its appearances are drawn again and its pages told. */
    public void fieldChanged(FormField field) {
        Chars formatted = formatValue(field);
        updateAppearances(field, formatted);
        notifyControllers(field);
    }

    // ── AcroForm.FormListener ───────────────────────────────────────

    /** The keystroke action sees the value as committed, then the validate action; either may refuse it. */
    @Override
    public boolean canEditField(FormField field, Chars newValue) {
        return runValueScripts(field, newValue);
    }

    @Override
    public void onFieldEdited(FormField field) {
        fieldChanged(field);
        runCalculations(field);
    }

    @Override
    public boolean canFormatField(FormField field, Chars formattedValue) {
        return runValueScripts(field, formattedValue);
    }

    @Override
    public void onFieldFormatted(FormField field) {
        fieldChanged(field);
        runCalculations(field);
    }

    @Override
    public void onFieldCalculated(FormField field) {
        fieldChanged(field);
        runCalculations(field);
    }

    @Override
    public void onFieldsReset(AcroForm acroForm) {
        for (int i = 0; i < form.getFieldCount(Chars.EMPTY); i++) {
            fieldChanged(form.getFieldAt(i, Chars.EMPTY));
        }
    }

    private boolean runValueScripts(FormField field, Chars value) {
        if (!manager.isScriptingAvailable()) {
            return true;
        }
        AdditionalActions actions = field.getAdditionalActions();
        FieldState state = new FieldState();
        state.value = value;
        state.willCommit = true;
        if (actions.has(AdditionalActions.EventType.KEY_STROKE)) {
            manager.runFieldActionDeferred(actions.action(AdditionalActions.EventType.KEY_STROKE),
                AdditionalActions.EventType.KEY_STROKE, field, state);
            if (!state.accepted) {
                return false;
            }
        }
        if (actions.has(AdditionalActions.EventType.VALIDATE)) {
            manager.runFieldActionDeferred(actions.action(AdditionalActions.EventType.VALIDATE),
                AdditionalActions.EventType.VALIDATE, field, state);
        }
        return state.accepted;
    }

    // ── Form actions ────────────────────────────────────────────────

    /** The fields an action names: by full name (a string) or by field dictionary. */
    private List<FormField> fieldsOf(List<PdfObject> targets) {
        List<FormField> fields = new ArrayList<>();
        for (PdfObject target : targets) {
            PdfObject value = target.unwrap();
            if (value != null && value.isHexString()) {
                Chars name = value.getRange();
                for (int i = 0; i < form.getFieldCount(name); i++) {
                    fields.add(form.getFieldAt(i, name));
                }
            } else if (value != null && value.isDictionary()) {
                FormField field = form.getFieldFor(value.asDictionary());
                if (field != null) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * /Hide: the widgets of the named fields are hidden (or shown when /H is false); their
     * invisible and no-view flags are cleared. Whether any widget changed.
     */
    public boolean applyHide(Action action) {
        boolean hide = action.isNewWindow();
        boolean changed = false;
        for (FormField field : fieldsOf(action.targets())) {
            for (FieldWidget widget : widgetsFor(field)) {
                int flags = widget.getFlags() & ~0x1 & ~0x20;
                widget.setFlags(hide ? flags | 0x2 : flags & ~0x2);
                manager.forwardToControllers(widget);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * /SubmitForm: the named fields (or, with flag 1, all others; all fields when none are named)
     * go to the action's URL as FDF once the required ones are filled.
     */
    public boolean applySubmit(Action action) {
        Chars url = action.fileName();
        if (url.isEmpty()) {
            return false;
        }
        if (action.hasFields()) {
            List<FormField> fields = fieldsOf(action.targets());
            if (!fields.isEmpty()) {
                boolean include = (action.flags() & 0x1) == 0;
                return form.areRequiredFieldsFilled(fields, include)
                    && submitFields(url, fields, include, false);
            }
        }
        if (!form.areRequiredFieldsFilled(null, true)) {
            return false;
        }
        submitForm(url);
        return true;
    }

    /** /ResetForm: the named fields are reset (with flag 1, all others; all fields when none are named). */
    public void applyReset(Action action) {
        if (!action.hasFields()) {
            form.resetAllFields();
            return;
        }
        form.resetFields(fieldsOf(action.targets()), (action.flags() & 0x1) == 0);
    }

    /**
     * Runs the calculate actions of the fields in the calculation order (/CO) after {@code source}
     * changed (null when none did), and stores each value a script accepts. Nothing runs without
     * scripting or while the document's calculate flag is off.
     */
    public void runCalculations(FormField source) {
        if (!calculationEnabled || !manager.isScriptingAvailable()) {
            return;
        }
        for (int i = 0; i < form.getCalculationOrderCount(); i++) {
            FormField target = form.getCalculationOrderField(i);
            Action action = target != null ? target.getAdditionalActions().action(AdditionalActions.EventType.CALCULATE) : null;
            if (action == null || action.type() != Action.Type.JAVASCRIPT || action.javascript().isEmpty()) {
                continue;
            }
            Chars[] value = {target.getValue()};
            boolean[] accepted = {true};
            try (ScriptHost.JsSessionScope scope = new ScriptHost.JsSessionScope(manager.getJsSession())) {
                scope.handler().onFieldCalculate(source, target, value, accepted);
                scope.handler().execute(action.javascript());
            }
            if (accepted[0] && !value[0].equals(target.getValue())) {
                target.setValue(value[0], FormField.NotifyMode.kDoNotNotify);
                fieldChanged(target);
            }
        }
    }

    /** Sends the whole form as FDF to {@code url}. */
    public void submitForm(Chars url) {
        manager.submitForm(form.exportFdf(manager.getFilePath()).toBytes(), url);
    }

    /**
     * Sends some fields to {@code url}, as FDF or URL-encoded ({@code name=value&...}).
     *
     * @param includeOnly whether the listed fields are sent, rather than all others
     */
    public boolean submitFields(Chars url, List<FormField> fields, boolean includeOnly, boolean urlEncoded) {
        FdfData fdf = form.buildFdf(manager.getFilePath(), fields, includeOnly);
        byte[] data = urlEncoded ? toUrlEncoded(fdf) : fdf.toBytes();
        if (data.length == 0) {
            return false;
        }
        manager.submitForm(data, url);
        return true;
    }

    /** The whole form as FDF bytes; empty when the form has no fields. */
    public PdfKey getFormFdf() {
        return form.getFieldCount(Chars.EMPTY) == 0 ? PdfKey.EMPTY
            : PdfKey.of(form.exportFdf(manager.getFilePath()).toBytes());
    }

    private static byte[] toUrlEncoded(FdfData fdf) {
        StringBuilder out = new StringBuilder();
        PdfDictionary dict = fdf.getDict();
        PdfArray fields = dict != null ? dict.getArray(PdfKey.of("Fields")) : null;
        for (int i = 0; fields != null && i < fields.size(); i++) {
            PdfDictionary field = fields.getDictionary(i);
            if (field == null) {
                continue;
            }
            PdfObject value = field.getDirectValue(FormField.VALUE_KEY);
            String text = value == null ? "" : value.isName()
                ? new String(value.getBytes().toBytes(), StandardCharsets.ISO_8859_1) : value.getRange().toString();
            if (out.length() > 0) {
                out.append('&');
            }
            out.append(URLEncoder.encode(field.getString(FormField.PARTIAL_NAME_KEY).toString(), StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(text, StandardCharsets.UTF_8));
        }
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
