/*
 * Exposes one form field, or one widget of it, to scripts as a "Field" object whose properties and
 * methods read and change the document's form state. defineClass registers the script names once
 * and stores a class id. open binds an instance to a script document, a form manager and a field
 * name, with an optional widget index. Getters look up the named fields afresh on each call,
 * usually reading the first match and its selected widget. The setters that change state check
 * appearanceEnabled, then either queue a PendingChange on the script document while delay is on or
 * call a static setter that edits widgets and then refreshes them. applyChange replays a queued
 * change through those same static setters.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.script.spi.JsObjectType;

/**
 * Script object that exposes a form field of the document through the "Field" API.
 *
 * <p>An instance is bound to a field name and, optionally, to a widget index given as a
 * trailing ".N" on that name.
 */
public final class FormFieldObject extends ScriptObjectBase {

    /**
     * Key passed to colourOf by getFillColor, so the fill colour is read from the widget entry
     * stored under this name.
     */
    private static final PdfKey BACKGROUND_COLOR_NAME    = PdfKey.of("BG");
    /**
     * Key passed to colourOf by getStrokeColor, in the same way as the fill-colour key.
     */
    private static final PdfKey BORDER_COLOR_NAME        = PdfKey.of("BC");

    /**
     * Set by defineClass and shared by every instance; the accessors and methods read it through
     * FormFieldObject::getClassId whenever they run.
     */
    private static int classId;

    /**
     * Set by open; used by getDoc, by getArray to open child objects, and as the queue for
     * deferred changes.
     */
    private JsDocument scriptDocument;
    /**
     * Its target is set in open to the document's current form; setters test isSet before applying
     * or queueing, while getters call get() directly.
     */
    private final ListenerRef<FormManager> formManager = new ListenerRef<>();

    /**
     * The resolved field name used for every lookup, with any trailing ".N" index already removed
     * by open.
     */
    private Chars currentName = Chars.EMPTY;
    // Widget index taken from the field name, or -1 when the name has none.
    private int currentIndex = -1;
    // Whether scripts may change field properties.
    private boolean appearanceEnabled;
    // While set, changes are queued on the document instead of being applied.
    private boolean suspended;

    /**
     * The instance is not tied to a field until open is called; until then currentName is empty
     * and currentIndex is -1.
     */
    public FormFieldObject(Object obj, JsRuntime document) {
        super(obj, document);
    }

    public static int getClassId() {
        return classId;
    }

    /**
     * Pairs a getter and a setter under one script property name, bound to the class name "Field",
     * this class's id supplier and the handler method references.
     */
    private static ScriptObjectBase.AccessorSpec makeAccessor(
        ObjectRegistry registry, String key,
        JsBindings.GetHandler<FormFieldObject> get,
        JsBindings.SetHandler<FormFieldObject> set) {
        return new ScriptObjectBase.AccessorSpec(key,
            JsBindings.createGetter(registry, key, "Field", FormFieldObject::getClassId, FormFieldObject.class, get),
            JsBindings.createSetter(registry, key, "Field", FormFieldObject::getClassId, FormFieldObject.class, set));
    }

    /**
     * Builds one script method bound to the class name "Field" and the class-id supplier, in the
     * same way as makeAccessor.
     */
    private static ScriptObjectBase.MethodSpec makeMethod(
        ObjectRegistry registry, String key, JsBindings.CallHandler<FormFieldObject> handler) {
        return new ScriptObjectBase.MethodSpec(key,
            JsBindings.createMethod(registry, key, "Field", FormFieldObject::getClassId, FormFieldObject.class, handler));
    }

    /**
     * Must run before scripts use "Field" objects: it declares the class, then attaches the
     * property and method tables to the id that declareClass returns.
     */
    public static void defineClass(ObjectRegistry registry) {
        // classId is assigned before the accessor and method tables are built, so the getClassId
        // supplier they capture returns the new id.
        classId = registry.declareClass("Field", JsObjectType.DYNAMIC,
            JsBindings.constructor(FormFieldObject::new), JsBindings.destructor());

        // Each entry maps a script property name to a getter and setter of this class; renaming a
        // string here changes the script API, not the Java methods.
        applyAccessors(registry, classId, List.of(
            makeAccessor(registry, "alignment", FormFieldObject::getAlignment, FormFieldObject::setAlignment),
            makeAccessor(registry, "borderStyle", FormFieldObject::getBorderStyleName, FormFieldObject::setBorderStyle),
            makeAccessor(registry, "buttonAlignX", FormFieldObject::getButtonAlignX, FormFieldObject::setButtonAlignX),
            makeAccessor(registry, "buttonAlignY", FormFieldObject::getButtonAlignY, FormFieldObject::setButtonAlignY),
            makeAccessor(registry, "buttonFitBounds", FormFieldObject::getButtonFitBounds, FormFieldObject::setButtonFitBounds),
            makeAccessor(registry, "buttonPosition", FormFieldObject::getButtonPosition, FormFieldObject::setButtonPosition),
            makeAccessor(registry, "buttonScaleHow", FormFieldObject::getButtonScaleHow, FormFieldObject::setButtonScaleHow),
            makeAccessor(registry, "buttonScaleWhen", FormFieldObject::getButtonScaleWhen, FormFieldObject::setButtonScaleWhen),
            makeAccessor(registry, "calcOrderIndex", FormFieldObject::getCalcOrderIndex, FormFieldObject::setCalcOrderIndex),
            makeAccessor(registry, "charLimit", FormFieldObject::getCharLimit, FormFieldObject::setCharLimit),
            makeAccessor(registry, "comb", FormFieldObject::getComb, FormFieldObject::setComb),
            makeAccessor(registry, "commitOnSelChange", FormFieldObject::getCommitOnSelChange, FormFieldObject::setCommitOnSelChange),
            makeAccessor(registry, "currentValueIndices", FormFieldObject::getCurrentValueIndices, FormFieldObject::setCurrentValueIndices),
            makeAccessor(registry, "defaultStyle", FormFieldObject::getDefaultStyle, FormFieldObject::setDefaultStyle),
            makeAccessor(registry, "defaultValue", FormFieldObject::getDefaultValue, FormFieldObject::setDefaultValue),
            makeAccessor(registry, "doNotScroll", FormFieldObject::getDoNotScroll, FormFieldObject::setDoNotScroll),
            makeAccessor(registry, "doNotSpellCheck", FormFieldObject::getDoNotSpellCheck, FormFieldObject::setDoNotSpellCheck),
            makeAccessor(registry, "delay", FormFieldObject::getDelay, FormFieldObject::setDelay),
            makeAccessor(registry, "display", FormFieldObject::getDisplay, FormFieldObject::setDisplay),
            makeAccessor(registry, "doc", FormFieldObject::getDoc, FormFieldObject::setDoc),
            makeAccessor(registry, "editable", FormFieldObject::getEditable, FormFieldObject::setEditable),
            makeAccessor(registry, "exportValues", FormFieldObject::getExportValues, FormFieldObject::setExportValues),
            makeAccessor(registry, "hidden", FormFieldObject::isHidden, FormFieldObject::setHidden),
            makeAccessor(registry, "fileSelect", FormFieldObject::getFileSelect, FormFieldObject::setFileSelect),
            makeAccessor(registry, "fillColor", FormFieldObject::getFillColor, FormFieldObject::setFillColor),
            makeAccessor(registry, "lineWidth", FormFieldObject::getLineWidth, FormFieldObject::setLineWidth),
            makeAccessor(registry, "highlight", FormFieldObject::getHighlight, FormFieldObject::setHighlight),
            makeAccessor(registry, "multiline", FormFieldObject::getMultiline, FormFieldObject::setMultiline),
            makeAccessor(registry, "multipleSelection", FormFieldObject::getMultipleSelection, FormFieldObject::setMultipleSelection),
            makeAccessor(registry, "name", FormFieldObject::getName, FormFieldObject::setName),
            makeAccessor(registry, "numItems", FormFieldObject::getNumItems, FormFieldObject::setNumItems),
            makeAccessor(registry, "page", FormFieldObject::getPage, FormFieldObject::setPage),
            makeAccessor(registry, "password", FormFieldObject::getPassword, FormFieldObject::setPassword),
            makeAccessor(registry, "print", FormFieldObject::getPrint, FormFieldObject::setPrint),
            makeAccessor(registry, "radiosInUnison", FormFieldObject::getRadiosInUnison, FormFieldObject::setRadiosInUnison),
            makeAccessor(registry, "readonly", FormFieldObject::getReadonly, FormFieldObject::setReadonly),
            makeAccessor(registry, "rect", FormFieldObject::getRect, FormFieldObject::setRect),
            makeAccessor(registry, "required", FormFieldObject::getRequired, FormFieldObject::setRequired),
            makeAccessor(registry, "richText", FormFieldObject::getRichText, FormFieldObject::setRichText),
            makeAccessor(registry, "richValue", FormFieldObject::getRichValue, FormFieldObject::setRichValue),
            makeAccessor(registry, "rotation", FormFieldObject::getRotation, FormFieldObject::setRotation),
            makeAccessor(registry, "source", FormFieldObject::getSource, FormFieldObject::setSource),
            makeAccessor(registry, "strokeColor", FormFieldObject::getStrokeColor, FormFieldObject::setStrokeColor),
            makeAccessor(registry, "style", FormFieldObject::getStyle, FormFieldObject::setStyle),
            makeAccessor(registry, "submitName", FormFieldObject::getSubmitName, FormFieldObject::setSubmitName),
            makeAccessor(registry, "textColor", FormFieldObject::getTextColor, FormFieldObject::setTextColor),
            makeAccessor(registry, "textFont", FormFieldObject::getTextFont, FormFieldObject::setTextFont),
            makeAccessor(registry, "textSize", FormFieldObject::getTextSize, FormFieldObject::setTextSize),
            makeAccessor(registry, "type", FormFieldObject::getType, FormFieldObject::setType),
            makeAccessor(registry, "userName", FormFieldObject::getUserName, FormFieldObject::setUserName),
            makeAccessor(registry, "value", FormFieldObject::getValue, FormFieldObject::setValue),
            makeAccessor(registry, "valueAsString", FormFieldObject::getValueAsString, FormFieldObject::setValueAsString)
        ));

        // Method handlers all take the runtime and the raw argument array; each checks args.length
        // itself before reading arguments.
        applyMethods(registry, classId, List.of(
            makeMethod(registry, "browseForFileToSubmit", FormFieldObject::browseForFileToSubmit),
            makeMethod(registry, "buttonGetCaption", FormFieldObject::buttonGetCaption),
            makeMethod(registry, "buttonGetIcon", FormFieldObject::buttonGetIcon),
            makeMethod(registry, "buttonImportIcon", FormFieldObject::buttonImportIcon),
            makeMethod(registry, "buttonSetCaption", FormFieldObject::buttonSetCaption),
            makeMethod(registry, "buttonSetIcon", FormFieldObject::buttonSetIcon),
            makeMethod(registry, "checkThisBox", FormFieldObject::checkThisBox),
            makeMethod(registry, "clearItems", FormFieldObject::clearItems),
            makeMethod(registry, "defaultIsChecked", FormFieldObject::defaultIsChecked),
            makeMethod(registry, "deleteItemAt", FormFieldObject::deleteItemAt),
            makeMethod(registry, "getArray", FormFieldObject::getArray),
            makeMethod(registry, "getItemAt", FormFieldObject::getItemAt),
            makeMethod(registry, "getLock", FormFieldObject::getLock),
            makeMethod(registry, "insertItemAt", FormFieldObject::insertItemAt),
            makeMethod(registry, "isBoxChecked", FormFieldObject::isBoxChecked),
            makeMethod(registry, "isDefaultChecked", FormFieldObject::isDefaultChecked),
            makeMethod(registry, "setAction", FormFieldObject::setAction),
            makeMethod(registry, "setFocus", FormFieldObject::setFocus),
            makeMethod(registry, "setItems", FormFieldObject::setItems),
            makeMethod(registry, "setLock", FormFieldObject::setLock),
            makeMethod(registry, "signatureGetModifications", FormFieldObject::signatureGetModifications),
            makeMethod(registry, "signatureGetSeedValue", FormFieldObject::signatureGetSeedValue),
            makeMethod(registry, "signatureInfo", FormFieldObject::signatureInfo),
            makeMethod(registry, "signatureSetSeedValue", FormFieldObject::signatureSetSeedValue),
            makeMethod(registry, "signatureSign", FormFieldObject::signatureSign),
            makeMethod(registry, "signatureValidate", FormFieldObject::signatureValidate)
        ));
    }

    /**
     * Check boxes and radio buttons are grouped here; getExportValues, getStyle, checkThisBox,
     * isBoxChecked and isDefaultChecked accept only these kinds.
     */
    private static boolean isButtonLike(FormField field) {
        return field.getFieldKind() == FormField.FieldKind.CHECK_BOX
            || field.getFieldKind() == FormField.FieldKind.RADIO_BUTTON;
    }

    /**
     * Combo and list boxes are the kinds that have options; getNumItems, getItemAt,
     * commitOnSelChange and the current-value-indices code accept only these.
     */
    private static boolean isListLike(FormField field) {
        return field.getFieldKind() == FormField.FieldKind.COMBO_BOX
            || field.getFieldKind() == FormField.FieldKind.LIST_BOX;
    }

    /**
     * Combo boxes and text fields hold a typed value, so refreshField re-sets their current value
     * instead of clearing it.
     */
    private static boolean isComboOrText(FormField field) {
        return field.getFieldKind() == FormField.FieldKind.COMBO_BOX
            || field.getFieldKind() == FormField.FieldKind.TEXT_FIELD;
    }

    /**
     * A widget counts as valid only when it is not null and its owner still lists it; this guards
     * against widgets that have been detached from their owner.
     */
    private static boolean isValidWidget(FieldWidget formField) {
        return formField != null && formField.getOwner().contains(formField);
    }

    /**
     * Redraws every widget of a field. When isAppearanceGeneratingChange is true it first re-sets
     * each widget's value with kValueUnchanged, so appearance properties such as border, width or
     * rect take effect. It then refreshes each valid widget and always ends by calling
     * manager.suspend().
     */
    private static void refreshField(FormManager manager, FormField field, boolean isAppearanceGeneratingChange) {
        // Rebind the value depending upon the field type
        FormState state = manager.getFormState();
        // Display and print flag changes pass false and skip the value rebind; only the refresh
        // pass runs for them.
        if (isAppearanceGeneratingChange) {
            // The widget list is read once for the rebind pass and again below for the refresh
            // pass.
            List<FieldWidget> heldData = state.widgetsFor(field);
            // Text and combo widgets get their own current value written back; all other kinds get
            // null, which still goes through setValue with kValueUnchanged.
            if (isComboOrText(field)) {
                for (FieldWidget formField : heldData) {
                    if (!isValidWidget(formField)) {
                        continue;
                    }

                    // Validity is checked again after reading the value, just before setValue.
                    Chars newValue = formField.getCurrentValue();
                    if (isValidWidget(formField)) {
                        formField.setValue(newValue, FieldWidget.ValueChange.kValueUnchanged);
                    }
                }
            }
            else {
                // Buttons and list boxes are rebound with a null value instead of a read-back
                // value.
                for (FieldWidget formField : heldData) {
                    if (isValidWidget(formField)) {
                        formField.setValue(null, FieldWidget.ValueChange.kValueUnchanged);
                    }
                }
            }
        }

        // The refresh pass runs whether or not the rebind pass ran, and skips invalid widgets
        // rather than stopping.
        List<FieldWidget> heldData = state.widgetsFor(field);
        for (FieldWidget formField : heldData) {
            if (isValidWidget(formField)) {
                manager.refreshWidget(formField);
            }
        }

        // Reached on every call, including one where no widget was refreshed.
        manager.suspend();
    }

    /**
     * Single-widget counterpart of refreshField, used when a script targets one widget through a
     * ".N" index. It maps the button widget to its FieldWidget through the form state, optionally
     * rebinds its value, refreshes it, and always calls manager.suspend().
     */
    private static void refreshWidget(FormManager manager, ButtonWidget widget, boolean isAppearanceGeneratingChange) {
        FormState state = manager.getFormState();
        // Rebind the value for a text box type widget
        FieldWidget formField = state.widgetFor(widget);
        // When no valid FieldWidget matches, nothing is rebound or refreshed, but suspend below
        // still runs.
        if (isValidWidget(formField)) {
            if (isAppearanceGeneratingChange) {
                // The field kind is taken from the widget's form field here, not from a
                // FormField as in refreshField.
                FormField.FieldKind fieldKind = formField.getFieldKind();
                // The same split as isComboOrText: text and combo widgets keep their current
                // value, others are set to null.
                if (fieldKind == FormField.FieldKind.COMBO_BOX
                    || fieldKind == FormField.FieldKind.TEXT_FIELD) {
                    Chars newValue = formField.getCurrentValue();
                    // Validity is checked again between reading the value and writing it back; an
                    // invalid widget returns early and skips suspend.
                    if (!isValidWidget(formField)) {
                        return;
                    }
                    formField.setValue(newValue, FieldWidget.ValueChange.kValueUnchanged);
                }
                else {
                    formField.setValue(null, FieldWidget.ValueChange.kValueUnchanged);
                }

                // A widget that became invalid during setValue is neither refreshed nor followed
                // by suspend.
                if (!isValidWidget(formField)) {
                    return;
                }
            }

            // Reached for both appearance and flag-only changes once the widget is known to be
            // valid.
            manager.refreshWidget(formField);
        }

        manager.suspend();
    }

    /**
     * Field name and widget index split off a name that ends in ".N".
     */
    record FieldNameIndex(Chars name, int index) {
    }

    /**
     * Splits "name.N" at its last dot and returns null when there is no dot or the part after it
     * is not an index. For "a.b.3" (length 5) the scan stops at the dot one place from the end, so
     * start is 1, the name is head(3), "a.b", and the index is 3. For "a.b.x", parseInt gives 0,
     * the zero check fails and the result is null.
     */
    private static FieldNameIndex parseNameIndex(Chars nameAndIndex) {
        int len = nameAndIndex.length();
        int start = 0;
        // start counts the characters after the last dot, scanning from the end, so an earlier dot
        // inside the name is left alone.
        while ((start < len) && (nameAndIndex.charAtChecked(len - 1 - start) != '.')) {
            ++start;
        }
        // start equals len only when the scan reached the front without seeing a dot.
        if (start == len) {
            // Wasn't found
            return null;
        }

        // The characters after the dot are taken as the index text; the name part is cut
        // separately below.
        Chars indexString = nameAndIndex.trimHead(start);
        int index = Numbers.parseInt(indexString);
        // Numbers.parseInt also yields 0 for text that is not a number, so 0 is checked against
        // the literal text before it is accepted.
        if (index == 0) {
            // A parsed zero only counts when the text really is "0".
            WideStringBuilder indexStringBuilder = new WideStringBuilder(indexString);
            indexStringBuilder.stripTrailing(' ');
            if (!indexStringBuilder.toText().equals(Chars.ofString("0"))) {
                return null;
            }
        }

        // len - start - 1 drops the dot and the index digits, keeping everything before the last
        // dot as the field name.
        return new FieldNameIndex(nameAndIndex.head(len - start - 1), index);
    }

    /**
     * Collects the form's fields for a name in the AcroForm's own order; getFieldAt results that
     * are null are skipped, so the list can be shorter than getFieldCount.
     */
    private static List<FormField> fieldsNamed(FormManager manager, Chars fieldName) {
        List<FormField> widgets = new ArrayList<>();
        AcroForm form = manager.getFormState().getAcroForm();
        // A count of 0 gives an empty list, which callers treat as "no such field" through
        // badObjectError.
        int count = form.getFieldCount(fieldName);
        for (int i = 0; i < count; ++i) {
            FormField field = form.getFieldAt(i, fieldName);
            if (field != null) {
                widgets.add(field);
            }
        }
        return widgets;
    }

    /**
     * Builds a colour from the widget's entry under the given key. The colour space picks how many
     * numbers are read: one for gray, three for RGB and four for CMYK, taken by position. Any
     * other space gives a transparent colour.
     */
    private static DeviceColor colourOf(ButtonWidget widget, PdfKey name) {
        // The colour space is read once, and the component numbers are fetched only for the
        // matching case.
        switch (widget.getMkColorAndSpace(name).colorSpace()) {
            case GRAY:{
                return DeviceColor.gray(widget.getMkNumber(0, name));
            }
            case RGB:{
                return DeviceColor.rgb(widget.getMkNumber(0, name), widget.getMkNumber(1, name),
                    widget.getMkNumber(2, name));
            }
            case CMYK:{
                return DeviceColor.cmyk(widget.getMkNumber(0, name), widget.getMkNumber(1, name),
                    widget.getMkNumber(2, name), widget.getMkNumber(3, name));
            }
            default:
                break;
        }
        // Reached from the default branch, so an unrecognised colour space returns a transparent
        // colour.
        return DeviceColor.transparent();
    }

    /**
     * Rewrites a widget's flag bits for one script display code and reports whether the flags
     * changed; callers refresh only on true. A null widget returns false. Codes other than 0 to 3
     * leave newFlags equal to oldFlags and so also return false.
     */
    private static boolean setFlag(FieldWidget formField, int display) {
        if (formField == null) {
            return false;
        }

        int oldFlags = formField.getFlags();
        int newFlags = oldFlags;
        // Bits 1 and 2 are the ones isHidden and getDisplay treat as hidden, bit 4 is the one
        // getPrint reads, and bit 32 combined with bit 4 makes getDisplay report 3.
        switch (display) {
            // Example: flags 0x23 (1, 2 and 32 set) become 0x04, which getDisplay reports as 0.
            case 0 -> // visible
                newFlags = (newFlags & ~1 & ~2 & ~32) | 4;
            // 6 sets bits 2 and 4 together; from flags 0, the result 6 makes getDisplay report 1
            // and getPrint report true.
            case 1 -> // hidden
                newFlags = (newFlags & ~1 & ~32) | 6;
            // Clears bit 4 as well as the hidden bits; flags 0x24 become 0, which getDisplay
            // reports as 2.
            case 2 -> // no print
                newFlags = (newFlags & ~1 & ~4 & ~2 & ~32);
            // Sets bits 32 and 4 and clears bit 2 while leaving bit 1 as it was; flags 0 become
            // 0x24, which getDisplay reports as 3.
            case 3 -> // no view
                newFlags = ((newFlags | 32) | 4) & ~2;
        }

        // Writing only when the value differs keeps callers from refreshing widgets that did not
        // change.
        if (newFlags != oldFlags) {
            formField.setFlags(newFlags);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Applies a border style name to all widgets of the named fields, or to the widget at index
     * when index is not negative. Names other than the five listed below make the call return
     * before any field is looked up. A field is refreshed only when at least one of its widgets
     * changed, with the value rebind turned on.
     */
    private static void setBorderStyle(FormManager manager, Chars name, int index, PdfKey borderName) {
        // Convert border name key to border style
        BorderStyle borderStyle;
        // PdfKey.of builds each key for comparison on every call; the match is exact, so a name
        // differing only in case is ignored.
        if (borderName.equals(PdfKey.of("solid"))) {
            borderStyle = BorderStyle.SOLID;
        }
        else if (borderName.equals(PdfKey.of("beveled"))) {
            borderStyle = BorderStyle.BEVELED;
        }
        else if (borderName.equals(PdfKey.of("dashed"))) {
            borderStyle = BorderStyle.DASH;
        }
        else if (borderName.equals(PdfKey.of("inset"))) {
            borderStyle = BorderStyle.INSET;
        }
        else if (borderName.equals(PdfKey.of("underline"))) {
            borderStyle = BorderStyle.UNDERLINE;
        }
        else {
            return;
        }

        // Every field sharing the name is visited, so a name that matches several fields changes
        // all of them.
        List<FormField> heldData = fieldsNamed(manager, name);
        FormState state = manager.getFormState();
        for (FormField field : heldData) {
            // A negative index means the object was opened without ".N" and addresses every widget
            // of the field.
            if (index < 0) {
                boolean hasChanged = false;
                int count = field.getItemCount();
                for (int j = 0; j < count; ++j) {
                    FieldWidget formField = state.widgetFor(field.getItem(j));
                    if (formField != null && formField.getBorderStyle() != borderStyle) {
                        formField.setBorderStyle(borderStyle);
                        hasChanged = true;
                    }
                }
                if (hasChanged) {
                    refreshField(manager, field, true);
                }
            }
            else {
                // An index past this field's widget count returns from the whole call, so fields
                // later in the list are not visited.
                if (index >= field.getItemCount()) {
                    return;
                }

                // A null widget at a valid index skips only this field and goes on with the next.
                ButtonWidget widget = field.getItem(index);
                if (widget == null) {
                    continue;
                }

                FieldWidget formField = state.widgetFor(widget);
                // The widget is refreshed on its own through refreshWidget rather than through the
                // whole field.
                if (formField != null && formField.getBorderStyle() != borderStyle) {
                    formField.setBorderStyle(borderStyle);
                    refreshWidget(manager, widget, true);
                }
            }
        }
    }

    /**
     * Replaces the selection of each combo or list box with the given option indices; fields of
     * other kinds are skipped. Each field's selection is cleared with notification first, new
     * indices are set without notification, and the field is then refreshed with the value rebind
     * turned on.
     */
    private static void setCurrentValueIndices(FormManager manager, Chars name, int index, int[] indices) {
        List<FormField> heldData = fieldsNamed(manager, name);
        for (FormField field : heldData) {
            if (!isListLike(field)) {
                continue;
            }

            // Flags are read before clearValue so the multiple-selection test below uses the
            // field's flags as they were before the clear.
            int flags = field.getFlags();
            field.clearValue(FormField.NotifyMode.kNotify);

            // Only the first index is used unless the field allows multiple selection.
            for (int i = 0; i < indices.length && (i == 0 || (flags & 0x200000) != 0); ++i) {
                // Indices coming from the script are compared as unsigned numbers.
                if (Integer.compareUnsigned(indices[i], field.getOptionCount()) < 0
                    && !field.isOptionSelected(indices[i])) {
                    // Example with 5 options and indices [-1, 2]: -1 compares as 4294967295 and is
                    // skipped, then 2 is selected. Index 2 is reached only when bit 0x200000 is
                    // set, the same bit getMultipleSelection reads; without it only indices[0] is
                    // considered.
                    field.setSelectedIndex(indices[i], FormField.NotifyMode.kDoNotNotify);
                }
            }

            // The refresh runs even when no index was valid, so a field left with an empty
            // selection is still redrawn.
            refreshField(manager, field, true);
        }
    }

    /**
     * Applies a display code through setFlag to all widgets of the named fields, or to the widget
     * at index. Refreshes use false, so values are not rebound, only widgets redrawn.
     */
    private static void setDisplay(FormManager manager, Chars name, int index, int display) {
        FormState state = manager.getFormState();
        List<FormField> heldData = fieldsNamed(manager, name);
        for (FormField field : heldData) {
            if (index < 0) {
                boolean hasChanged = false;
                int count = field.getItemCount();
                for (int j = 0; j < count; ++j) {
                    FieldWidget formField = state.widgetFor(field.getItem(j));
                    // setFlag returns false for a null widget, so widgets without a FieldWidget
                    // are skipped without a separate check.
                    if (setFlag(formField, display)) {
                        hasChanged = true;
                    }
                }
                if (hasChanged) {
                    refreshField(manager, field, false);
                }
            }
            else {
                // An out-of-range index returns from the whole call, as in the other static
                // setters.
                if (index >= field.getItemCount()) {
                    return;
                }

                ButtonWidget widget = field.getItem(index);
                // Here a null widget returns from the whole call, where the border, line width and
                // rect setters continue with the next field.
                if (widget == null) {
                    return;
                }

                FieldWidget formField = state.widgetFor(widget);
                if (setFlag(formField, display)) {
                    refreshWidget(manager, widget, false);
                }
            }
        }
    }

    /**
     * true maps to display code 1 and false to code 0, so un-hiding also sets bit 4, which
     * getPrint reads.
     */
    private static void setHidden(FormManager manager, Chars name, int index, boolean isHidden) {
        setDisplay(manager, name, index, isHidden ? 1 : 0);
    }

    /**
     * Sets the line width on all widgets of the named fields, or on the widget at index, using the
     * same walk and refresh rules as setBorderStyle.
     */
    private static void setLineWidth(FormManager manager, Chars name, int index, int lineWidth) {
        FormState state = manager.getFormState();
        List<FormField> heldData = fieldsNamed(manager, name);
        for (FormField field : heldData) {
            if (index < 0) {
                boolean hasChanged = false;
                int count = field.getItemCount();
                for (int j = 0; j < count; ++j) {
                    FieldWidget formField = state.widgetFor(field.getItem(j));
                    // Widgets that already have this width are left alone, and a field with no
                    // changed widget is not refreshed.
                    if (formField != null && (lineWidth != formField.getLineWidth())) {
                        formField.setLineWidth(lineWidth);
                        hasChanged = true;
                    }
                }
                if (hasChanged) {
                    refreshField(manager, field, true);
                }
            }
            else {
                // As in setBorderStyle, an index past this field's widget count stops the whole
                // call.
                if (index >= field.getItemCount()) {
                    return;
                }

                ButtonWidget widget = field.getItem(index);
                if (widget == null) {
                    continue;
                }

                FieldWidget formField = state.widgetFor(widget);
                if (formField != null && lineWidth != formField.getLineWidth()) {
                    formField.setLineWidth(lineWidth);
                    refreshWidget(manager, widget, true);
                }
            }
        }
    }

    /**
     * True when any of the four edges differs, compared with exact float equality.
     */
    private static boolean differs(FloatRect2 first, FloatRect2 second) {
        return ((first.getLeft() != second.getLeft())
            || (first.getRight() != second.getRight())
            || (first.getTop() != second.getTop())
            || (first.getBottom() != second.getBottom()));
    }

    /**
     * Moves or resizes widgets of the named fields to rect after scaling it per widget, then
     * refreshes with the value rebind turned on. Each widget is scaled by its own context's user
     * unit, so widgets on different pages can end up with different rectangles.
     */
    private static void setRect(FormManager manager, Chars name, int index, FloatRect2 rect) {
        FormState state = manager.getFormState();
        List<FormField> heldData = fieldsNamed(manager, name);
        for (FormField field : heldData) {
            if (index < 0) {
                boolean hasChanged = false;
                int count = field.getItemCount();
                for (int j = 0; j < count; ++j) {
                    FieldWidget formField = state.widgetFor(field.getItem(j));
                    if (formField != null) {
                        // The scaled rectangle is computed separately for each widget because the
                        // user unit comes from that widget's context.
                        FloatRect2 newRect = rect.scaleAboutCenter(formField.getContext().getUserUnit());
                        // An empty scaled rectangle is never written, and an unchanged one is
                        // skipped so the refresh is not triggered.
                        if (!newRect.isEmpty() && differs(newRect, formField.getRect())) {
                            formField.setRect(newRect);
                            hasChanged = true;
                        }
                    }
                }
                if (hasChanged) {
                    refreshField(manager, field, true);
                }
            }
            else {
                if (index >= field.getItemCount()) {
                    return;
                }

                ButtonWidget widget = field.getItem(index);
                if (widget == null) {
                    continue;
                }

                FieldWidget formField = state.widgetFor(widget);
                if (formField != null) {
                    FloatRect2 newRect = rect.scaleAboutCenter(formField.getContext().getUserUnit());
                    if (!newRect.isEmpty() && differs(newRect, formField.getRect())) {
                        formField.setRect(newRect);
                        refreshWidget(manager, widget, true);
                    }
                }
            }
        }
    }

    /**
     * Writes script values into the named fields according to their kind. Text, combo, check box
     * and radio fields take values[0]; list boxes take every entry as an option to select. A field
     * is refreshed only when its value changed, and only fields whose fully qualified name equals
     * name are touched.
     */
    private static void setValues(FormManager manager, Chars name, int index, Chars[] values) {
        // An empty array does nothing, which also keeps values[0] below in range.
        if (values.length == 0) {
            return;
        }

        List<FormField> heldData = fieldsNamed(manager, name);
        for (FormField field : heldData) {
            // Only fields whose fully qualified name matches exactly are changed.
            if (!field.getFullyQualifiedName().equals(name)) {
                continue;
            }

            // Kinds not listed, such as push buttons and signatures, fall to default and are left
            // unchanged.
            switch (field.getFieldKind()) {
                case TEXT_FIELD:
                case COMBO_BOX: {
                    // Comparing first avoids a notify and a refresh when the script writes back
                    // the current value.
                    if (!field.getValue().equals(values[0])) {
                        field.setValue(values[0], FormField.NotifyMode.kNotify);
                        refreshField(manager, field, false);
                    }
                    break;
                }

                case CHECK_BOX:
                case RADIO_BUTTON: {
                    if (!field.getValue().equals(values[0])) {
                        field.setValue(values[0], FormField.NotifyMode.kNotify);
                        refreshField(manager, field, false);
                    }
                    break;
                }

                // Each given value is looked up as an option by text and its index is selected.
                case LIST_BOX: {
                    boolean requiresChange = false;
                    // The loop stops at the first given value whose option is not yet selected; if
                    // all are selected nothing is cleared.
                    for (Chars value : values) {
                        if (!field.isOptionSelected(field.indexOfOption(value))) {
                            requiresChange = true;
                            break;
                        }
                    }
                    // Notification is sent on the clear and on each selection here, unlike
                    // setCurrentValueIndices, which selects without notifying.
                    if (requiresChange) {
                        // Clear the selection, then select each of the given options.
                        field.clearValue(FormField.NotifyMode.kNotify);
                        for (Chars value : values) {
                            // The option index is looked up again because the selection was just
                            // cleared.
                            int indexOfOption = field.indexOfOption(value);
                            if (!field.isOptionSelected(indexOfOption)) {
                                field.setSelectedIndex(indexOfOption, FormField.NotifyMode.kNotify);
                            }
                        }

                        refreshField(manager, field, false);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Chooses the character that getStyle maps to a style name. A non-empty caption supplies its
     * first character. An empty caption gives 'l' for a radio button, which getStyle shows as
     * "circle", and '4' for anything else, which falls to getStyle's default "check".
     */
    private static char glyphFor(Chars caption, FormField.FieldType fieldType) {
        if (!caption.isEmpty()) {
            return caption.first();
        }

        switch (fieldType) {
            case RADIO_BUTTON -> {
                return 'l';
            }
            default -> {
            }
        }

        return '4';
    }

    /**
     * Binds this object to a script document and a field name and returns whether the name could
     * be resolved. Every ".." in the name is first replaced by ".". A name found in the form is
     * used whole with currentIndex -1. Otherwise a trailing ".N" is split off by parseNameIndex;
     * open returns true when that split succeeds, without checking the form again for the shorter
     * name.
     */
    public boolean open(JsDocument document, Chars fieldName) {
        // Stored before any lookup, so even a failed open leaves this object pointing at the
        // document.
        this.scriptDocument = document;
        // The form manager is taken from the document at open time; later changes of the current
        // form are not followed.
        this.formManager.setTarget(document.currentForm());

        // Read once here; setters report a read-only error whenever it is false.
        this.appearanceEnabled = this.formManager.get().hasFlag(296);

        AcroForm form = this.formManager.get().getFormState().getAcroForm();
        // Replacement runs on a copy held in the builder, and the result replaces fieldName before
        // any lookup.
        WideStringBuilder sb = new WideStringBuilder(fieldName);
        sb.replaceAll(
            Chars.ofString("..").view(),
            Chars.ofString(".").view());
        fieldName = sb.toText();

        // An exact match takes priority, so a field that is really named "a.1" is bound whole
        // instead of as widget 1 of "a".
        if (form.getFieldCount(fieldName) <= 0) {
            // Try the variant that has an explicit index at the end.
            FieldNameIndex fieldDef = parseNameIndex(fieldName);
            if (fieldDef == null) {
                return false;
            }
            else {
                // Example: "total.2" with no field of that name binds currentName "total" and
                // currentIndex 2.
                currentName = fieldDef.name();
                currentIndex = fieldDef.index();
                return true;
            }
        }

        // The resolved name is kept, so getName and every later lookup use the collapsed form.
        currentName = fieldName;
        currentIndex = -1;

        return true;
    }

    /**
     * Recomputed on every call, so the object sees fields added to or removed from the form after
     * open.
     */
    private List<FormField> getFieldList() {
        return fieldsNamed(formManager.get(), currentName);
    }

    /**
     * Most getters read only this first match, even when several fields share the name.
     */
    private FormField getFirstField() {
        List<FormField> heldData = getFieldList();
        if (heldData.isEmpty()) {
            return null;
        }
        else {
            return heldData.get(0);
        }
    }

    /**
     * Chooses the widget this object addresses within a field. A negative currentIndex picks item
     * 0, otherwise item currentIndex. Example: with 3 items, index 2 returns item 2 and index 3
     * returns null. A field with no items always returns null.
     */
    private ButtonWidget getSelectedWidget(FormField field) {
        if ((field.getItemCount() == 0) || (currentIndex >= field.getItemCount())) {
            return null;
        }

        if (currentIndex < 0) {
            return field.getItem(0);
        }
        else {
            return field.getItem(currentIndex);
        }
    }

    /**
     * Goes through the form manager on each call; it assumes open has set the manager.
     */
    private FormState getFormState() {
        return formManager.get().getFormState();
    }

    /**
     * Returned when the named field or its widget cannot be found.
     */
    private static ScriptResult badObjectError() {
        return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kBadObjectError);
    }

    /**
     * Returned when a field exists but is not of the kind the property needs.
     */
    private static ScriptResult objectTypeError() {
        return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kObjectTypeError);
    }

    private static ScriptResult readOnlyError() {
        return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kReadOnlyError);
    }

    private static ScriptResult notSupported() {
        return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kNotSupportedError);
    }

    /**
     * The only test is appearanceEnabled; the runtime and target are not read. When enabled it
     * returns an empty result and nothing is written.
     */
    private ScriptResult checkWritable(JsRuntime jsDoc, Object jsTarget) {
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        return ScriptResult.empty();
    }

    /**
     * Shared getter for a single flag bit of a field of one kind. The first matching field must
     * exist and be of that kind, otherwise a bad-object or type error is returned. The result is
     * true when any bit of flag is set in the field flags.
     */
    private ScriptResult checkFlag(JsRuntime jsDoc, FormField.FieldKind kind, int flag) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (field.getFieldKind() != kind) {
            return objectTypeError();
        }

        return ScriptResult.ofValue(jsDoc.newBoolean((field.getFlags() & flag) != 0));
    }

    /**
     * Looks up the push-button widget for the button properties and methods. On failure it returns
     * null and stores the error in result[0], so callers must pass an array of length at least 1
     * and return result[0] when the widget is null.
     */
    private ButtonWidget pushButtonWidget(ScriptResult[] result) {
        FormField field = getFirstField();
        // Error order: missing field, then wrong kind, then missing widget.
        if (field == null) {
            result[0] = badObjectError();
            return null;
        }
        if (field.getFieldKind() != FormField.FieldKind.PUSH_BUTTON) {
            result[0] = objectTypeError();
            return null;
        }

        ButtonWidget widget = getSelectedWidget(field);
        if (widget == null) {
            result[0] = badObjectError();
            return null;
        }
        else {
            return widget;
        }
    }

    /**
     * Reads the quadding of the selected widget of a text field and maps it to "left", "center" or
     * "right".
     */
    private ScriptResult getAlignment(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (field.getFieldKind() != FormField.FieldKind.TEXT_FIELD) {
            return objectTypeError();
        }

        ButtonWidget widget = getSelectedWidget(field);
        if (widget == null) {
            return badObjectError();
        }

        // Any quadding value other than 0, 1 or 2 gives an empty string.
        switch (widget.getQuadding()) {
            case 0:
                return ScriptResult.ofValue(jsDoc.newString("left"));
            case 1:
                return ScriptResult.ofValue(jsDoc.newString("center"));
            case 2:
                return ScriptResult.ofValue(jsDoc.newString("right"));
            default:
                return ScriptResult.ofValue(jsDoc.newString(""));
        }
    }

    private ScriptResult setAlignment(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Reads the border style of the selected widget and returns its script name, using the same
     * five names that setBorderStyle accepts.
     */
    private ScriptResult getBorderStyleName(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        FormState state = getFormState();
        // A field with no widget for the current index gives a null FieldWidget here and returns a
        // bad-object error.
        FieldWidget formField = state.widgetFor(getSelectedWidget(field));
        if (formField == null) {
            return badObjectError();
        }

        switch (formField.getBorderStyle()) {
            case SOLID:
                return ScriptResult.ofValue(jsDoc.newString("solid"));
            case DASH:
                return ScriptResult.ofValue(jsDoc.newString("dashed"));
            case BEVELED:
                return ScriptResult.ofValue(jsDoc.newString("beveled"));
            case INSET:
                return ScriptResult.ofValue(jsDoc.newString("inset"));
            case UNDERLINE:
                return ScriptResult.ofValue(jsDoc.newString("underline"));
            default:
                return ScriptResult.ofValue(jsDoc.newString(""));
        }
    }

    /**
     * Converts the value to a key, then queues or applies it. The name is not checked here; an
     * unknown name is dropped later by the static setBorderStyle, including when it is replayed
     * from the queue.
     */
    private ScriptResult setBorderStyle(JsRuntime jsDoc, Object jsTarget) {
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        // The border style can be one of:
        // - solid
        // - beveled
        // - dashed
        // - inset
        // - underline
        PdfKey newKey = jsDoc.toPdfKey(jsTarget);

        // Checked after conversion and before queueing, so a change is never queued without a form
        // manager.
        if (!formManager.isSet()) {
            return badObjectError();
        }

        // While delay is on, the raw key is stored with currentName and currentIndex and applied
        // later through applyChange.
        if (suspended) {
            queueChange(PendingChange.Kind.FP_BORDERSTYLE, newKey);
        }
        else {
            setBorderStyle(formManager.get(), currentName, currentIndex, newKey);
        }

        return ScriptResult.empty();
    }

    /**
     * Returns the X part of the icon fit alignment of the push button, truncated to an int.
     */
    private ScriptResult getButtonAlignX(JsRuntime jsDoc) {
        ScriptResult[] result = new ScriptResult[1];
        ButtonWidget widget = pushButtonWidget(result);
        if (widget == null) {
            return result[0];
        }

        // The cast drops any fraction, so an alignment of 50.7 is returned as 50.
        return ScriptResult.ofValue(jsDoc.newNumber((int) widget.getIconFit().getAlignment().getX()));
    }

    private ScriptResult setButtonAlignX(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    private ScriptResult getButtonAlignY(JsRuntime jsDoc) {
        ScriptResult[] result = new ScriptResult[1];
        ButtonWidget widget = pushButtonWidget(result);
        if (widget == null) {
            return result[0];
        }

        return ScriptResult.ofValue(jsDoc.newNumber((int) widget.getIconFit().getAlignment().getY()));
    }

    private ScriptResult setButtonAlignY(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    private ScriptResult getButtonFitBounds(JsRuntime jsDoc) {
        ScriptResult[] result = new ScriptResult[1];
        ButtonWidget widget = pushButtonWidget(result);
        if (widget == null) {
            return result[0];
        }

        return ScriptResult.ofValue(jsDoc.newBoolean(widget.getIconFit().isFullBounds()));
    }

    private ScriptResult setButtonFitBounds(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Returns the ordinal of the icon placement enum, so reordering that enum changes the number
     * scripts see.
     */
    private ScriptResult getButtonPosition(JsRuntime jsDoc) {
        ScriptResult[] result = new ScriptResult[1];
        ButtonWidget widget = pushButtonWidget(result);
        if (widget == null) {
            return result[0];
        }

        return ScriptResult.ofValue(jsDoc.newNumber(widget.getIconPlacement().ordinal()));
    }

    private ScriptResult setButtonPosition(JsRuntime jsDoc, Object jsTarget) {
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        return ScriptResult.empty();
    }

    private ScriptResult getButtonScaleHow(JsRuntime jsDoc) {
        ScriptResult[] result = new ScriptResult[1];
        ButtonWidget widget = pushButtonWidget(result);
        if (widget == null) {
            return result[0];
        }

        // Negated: the property is true when the icon fit is not proportional.
        return ScriptResult.ofValue(jsDoc.newBoolean(!widget.getIconFit().isProportional()));
    }

    private ScriptResult setButtonScaleHow(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    private ScriptResult getButtonScaleWhen(JsRuntime jsDoc) {
        ScriptResult[] result = new ScriptResult[1];
        ButtonWidget widget = pushButtonWidget(result);
        if (widget == null) {
            return result[0];
        }

        // As with buttonPosition, the script sees the enum ordinal of the scale condition.
        return ScriptResult.ofValue(jsDoc.newNumber(widget.getIconFit().getScaleCondition().ordinal()));
    }

    private ScriptResult setButtonScaleWhen(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Returns the field's position in the AcroForm calculation order; only combo boxes and text
     * fields are accepted.
     */
    private ScriptResult getCalcOrderIndex(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (!isComboOrText(field)) {
            return objectTypeError();
        }

        return ScriptResult.ofValue(jsDoc.newNumber(getFormState().getAcroForm().indexOfCalculationOrder(field)));
    }

    private ScriptResult setCalcOrderIndex(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Returns the text field's max length as a number; other kinds give a type error.
     */
    private ScriptResult getCharLimit(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (field.getFieldKind() != FormField.FieldKind.TEXT_FIELD) {
            return objectTypeError();
        }

        return ScriptResult.ofValue(jsDoc.newNumber(field.getMaxLen()));
    }

    private ScriptResult setCharLimit(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Bit 16777216 (0x1000000) of a text field's flags.
     */
    private ScriptResult getComb(JsRuntime jsDoc) {
        return checkFlag(jsDoc, FormField.FieldKind.TEXT_FIELD, 16777216);
    }

    private ScriptResult setComb(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Accepts combo and list boxes and tests bit 0x4000000 of the field flags, which is why it
     * does not use checkFlag, which takes a single kind.
     */
    private ScriptResult getCommitOnSelChange(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (!isListLike(field)) {
            return objectTypeError();
        }

        return ScriptResult.ofValue(jsDoc.newBoolean((field.getFlags() & 0x4000000) != 0));
    }

    private ScriptResult setCommitOnSelChange(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Returns -1 when nothing is selected, a plain number for one selection, and an array of
     * indices for several.
     */
    private ScriptResult getCurrentValueIndices(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (!isListLike(field)) {
            return objectTypeError();
        }

        // The count of selected entries, not the number of options.
        int optionCount = field.getSelectionCount();
        if (optionCount <= 0) {
            return ScriptResult.ofValue(jsDoc.newNumber(-1));
        }
        else if (optionCount == 1) {
            return ScriptResult.ofValue(jsDoc.newNumber(field.getSelectedIndexAt(0)));
        }
        else {
            Object array = jsDoc.newArray();
            for (int i = 0; i < optionCount; ++i) {
                jsDoc.setElement(array, i, jsDoc.newNumber(field.getSelectedIndexAt(i)));
            }
            // A null array from newArray falls back to another fresh empty array.
            return (array != null) ? ScriptResult.ofValue(array) : ScriptResult.ofValue(jsDoc.newArray());
        }
    }

    /**
     * Accepts a number or an array of numbers and either queues the indices or applies them
     * through the static setCurrentValueIndices. Any other value leaves the list empty, which
     * clears the selection without selecting anything.
     */
    private ScriptResult setCurrentValueIndices(JsRuntime jsDoc, Object jsTarget) {
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        // Accepts a single number or an array of numbers.
        List<Integer> array = new ArrayList<>();
        // A single number becomes a one-element list, so 2 and [2] behave the same.
        if (jsDoc.isNumber(jsTarget)) {
            array.add(jsDoc.toInt(jsTarget));
        }
        else if (jsDoc.isArray(jsTarget)) {
            Object arrayObject = jsDoc.unwrapArray(jsTarget);
            for (int i = 0; i < jsDoc.lengthOf(arrayObject); ++i) {
                array.add(jsDoc.toInt(jsDoc.getElement(arrayObject, i)));
            }
        }

        // Checked after the script value has been read, as in the other queued setters.
        if (!formManager.isSet()) {
            return badObjectError();
        }

        // Copied into an int array so the values can be stored in PendingChange.indices and
        // replayed unchanged.
        int[] newIndices = new int[array.size()];
        for (int i = 0; i < newIndices.length; ++i) {
            newIndices[i] = array.get(i);
        }
        if (suspended) {
            queueChange(PendingChange.Kind.FP_CURRENTVALUEINDICES, newIndices);
        }
        else {
            setCurrentValueIndices(formManager.get(), currentName, currentIndex, newIndices);
        }

        return ScriptResult.empty();
    }

    private ScriptResult getDefaultStyle(JsRuntime jsDoc) {
        return notSupported();
    }

    private ScriptResult setDefaultStyle(JsRuntime jsDoc, Object jsTarget) {
        return notSupported();
    }

    /**
     * Returns the field's default value as a string for all kinds except push buttons and
     * signatures, which give a type error.
     */
    private ScriptResult getDefaultValue(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (field.getFieldKind() == FormField.FieldKind.PUSH_BUTTON
            || field.getFieldKind() == FormField.FieldKind.SIGNATURE) {
            return objectTypeError();
        }

        return ScriptResult.ofValue(jsDoc.newString(field.getDefaultValue().view()));
    }

    private ScriptResult setDefaultValue(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Bit 8388608 (0x800000) of a text field's flags.
     */
    private ScriptResult getDoNotScroll(JsRuntime jsDoc) {
        return checkFlag(jsDoc, FormField.FieldKind.TEXT_FIELD, 8388608);
    }

    private ScriptResult setDoNotScroll(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Accepts combo boxes and text fields and tests bit 0x400000, so it uses isComboOrText instead
     * of checkFlag.
     */
    private ScriptResult getDoNotSpellCheck(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (!isComboOrText(field)) {
            return objectTypeError();
        }

        return ScriptResult.ofValue(jsDoc.newBoolean((field.getFlags() & 0x400000) != 0));
    }

    private ScriptResult setDoNotSpellCheck(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Reports this object's own suspended flag, which is set through the delay property of this
     * object.
     */
    private ScriptResult getDelay(JsRuntime jsDoc) {
        return ScriptResult.ofValue(jsDoc.newBoolean(suspended));
    }

    /**
     * Turning delay on only sets suspended; turning it off goes through setSuspended, which
     * removes this field's queued changes from the document.
     */
    private ScriptResult setDelay(JsRuntime jsDoc, Object jsTarget) {
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        setSuspended(jsDoc.toBoolean(jsTarget));
        return ScriptResult.empty();
    }

    /**
     * Maps the selected widget's flags back to a display code. Bits 1 or 2 give 1. Otherwise bit 4
     * gives 0, or 3 when bit 32 is also set. With bit 4 clear the result is 2. Example: flags 0x24
     * give 3 and flags 0 give 2.
     */
    private ScriptResult getDisplay(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        FormState state = getFormState();
        FieldWidget formField = state.widgetFor(getSelectedWidget(field));
        if (formField == null) {
            return badObjectError();
        }

        // The flags come from the widget, not the field, so two widgets of one field can report
        // different display codes.
        int flags = formField.getFlags();
        if ((flags & 1) != 0
            || (flags & 2) != 0) {
            return ScriptResult.ofValue(jsDoc.newNumber(1));
        }
        else if ((flags & 4) != 0) {
            // 0x20 is the same bit 32 that setFlag sets for code 3.
            if ((flags & 0x20) != 0) {
                return ScriptResult.ofValue(jsDoc.newNumber(3));
            }
            else {
                return ScriptResult.ofValue(jsDoc.newNumber(0));
            }
        }
        else {
            return ScriptResult.ofValue(jsDoc.newNumber(2));
        }
    }

    /**
     * The number is converted before the manager check, so a conversion always happens even when
     * the call later fails.
     */
    private ScriptResult setDisplay(JsRuntime jsDoc, Object jsTarget) {
        if (!appearanceEnabled) {
            return readOnlyError();
        }
        int displayValue = jsDoc.toInt(jsTarget);
        if (!formManager.isSet()) {
            return badObjectError();
        }

        // Queued as an int in PendingChange.intValue, which applyChange reads for FP_DISPLAY.
        if (suspended) {
            queueChange(PendingChange.Kind.FP_DISPLAY, displayValue);
        }
        else {
            setDisplay(formManager.get(), currentName, currentIndex, displayValue);
        }

        return ScriptResult.empty();
    }

    /**
     * Returns the script object of the document stored by open.
     */
    private ScriptResult getDoc(JsRuntime jsDoc) {
        return ScriptResult.ofValue(scriptDocument.getTarget());
    }

    private ScriptResult setDoc(JsRuntime jsDoc, Object jsTarget) {
        return notSupported();
    }

    /**
     * Accepts only combo boxes and tests bit 262144 (0x40000).
     */
    private ScriptResult getEditable(JsRuntime jsDoc) {
        return checkFlag(jsDoc, FormField.FieldKind.COMBO_BOX, 262144);
    }

    private ScriptResult setEditable(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Builds an array of on-state texts. With no index it lists every widget of the field in item
     * order; with an index it returns a one-element array for that widget. Example: a radio group
     * whose 3 widgets have on states "A", "B", "C" gives ["A", "B", "C"].
     */
    private ScriptResult getExportValues(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (!isButtonLike(field)) {
            return objectTypeError();
        }

        Object array = jsDoc.newArray();
        // The first field found is used even when several fields share the name.
        if (currentIndex < 0) {
            int count = field.getItemCount();
            for (int i = 0; i < count; ++i) {
                jsDoc.setElement(array, i, jsDoc.newString(field.getItem(i).getOnStateText().view()));
            }
        }
        else {
            // An index past the widget count gives a value error rather than the bad-object error
            // used by other getters.
            if (currentIndex >= field.getItemCount()) {
                return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
            }

            ButtonWidget widget = field.getItem(currentIndex);
            if (widget == null) {
                return badObjectError();
            }
            jsDoc.setElement(array, 0, jsDoc.newString(widget.getOnStateText().view()));
        }

        return ScriptResult.ofValue(array);
    }

    /**
     * Checks run in order: field exists, is a check box or radio button, appearance changes are
     * enabled, then the value is an array. When all pass, an empty result is returned.
     */
    private ScriptResult setExportValues(JsRuntime jsDoc, Object jsTarget) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (!isButtonLike(field)) {
            return objectTypeError();
        }
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        if (!jsDoc.isArray(jsTarget)) {
            return badObjectError();
        }

        return ScriptResult.empty();
    }

    /**
     * Bit 1048576 (0x100000) of a text field; browseForFileToSubmit tests the same bit.
     */
    private ScriptResult getFileSelect(JsRuntime jsDoc) {
        return checkFlag(jsDoc, FormField.FieldKind.TEXT_FIELD, 1048576);
    }

    private ScriptResult setFileSelect(JsRuntime jsDoc, Object jsTarget) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (field.getFieldKind() != FormField.FieldKind.TEXT_FIELD) {
            return objectTypeError();
        }
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        return ScriptResult.empty();
    }

    /**
     * Reads the colour stored under the fill-colour key of the selected widget and converts it to
     * a script colour value.
     */
    private ScriptResult getFillColor(JsRuntime jsDoc) {
        return getColorValue(jsDoc, BACKGROUND_COLOR_NAME);
    }

    /**
     * Checks run in order: a field exists, appearance changes are enabled, then the value is an
     * array; passing all returns an empty result.
     */
    private ScriptResult setFillColor(JsRuntime jsDoc, Object jsTarget) {
        if (getFieldList().isEmpty()) {
            return badObjectError();
        }
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        if (!jsDoc.isArray(jsTarget)) {
            return badObjectError();
        }

        return ScriptResult.empty();
    }

    /**
     * True when bit 1 or bit 2 of the selected widget's flags is set, matching the case where
     * getDisplay reports 1.
     */
    private ScriptResult isHidden(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        FormState state = getFormState();
        FieldWidget formField = state.widgetFor(getSelectedWidget(field));
        if (formField == null) {
            return badObjectError();
        }

        int flags = formField.getFlags();
        return ScriptResult.ofValue(jsDoc.newBoolean((flags & 1) != 0 || (flags & 2) != 0));
    }

    /**
     * The boolean is turned into a display code only in the static setHidden, so a queued change
     * keeps the boolean in boolValue.
     */
    private ScriptResult setHidden(JsRuntime jsDoc, Object jsTarget) {
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        boolean isHidden = jsDoc.toBoolean(jsTarget);

        if (!formManager.isSet()) {
            return badObjectError();
        }

        if (suspended) {
            queueChange(PendingChange.Kind.FP_HIDDEN, isHidden);
        }
        else {
            setHidden(formManager.get(), currentName, currentIndex, isHidden);
        }

        return ScriptResult.empty();
    }

    /**
     * Maps the push button's highlight mode to its script name; a mode outside the five listed
     * gives an empty result instead of a string.
     */
    private ScriptResult getHighlight(JsRuntime jsDoc) {
        ScriptResult[] result = new ScriptResult[1];
        ButtonWidget widget = pushButtonWidget(result);
        if (widget == null) {
            return result[0];
        }

        switch (widget.getHighlightMode()) {
            case NONE:
                return ScriptResult.ofValue(jsDoc.newString("none"));
            case PUSH:
                return ScriptResult.ofValue(jsDoc.newString("push"));
            case INVERT:
                return ScriptResult.ofValue(jsDoc.newString("invert"));
            case OUTLINE:
                return ScriptResult.ofValue(jsDoc.newString("outline"));
            case TOGGLE:
                return ScriptResult.ofValue(jsDoc.newString("toggle"));
            default:
                return ScriptResult.empty();
        }
    }

    private ScriptResult setHighlight(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Checks that a widget exists for the current index, then reads the width from the FieldWidget
     * of item 0.
     */
    private ScriptResult getLineWidth(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        if (getSelectedWidget(field) == null) {
            return badObjectError();
        }

        FormState state = getFormState();
        if (field.getItemCount() == 0) {
            return badObjectError();
        }

        FieldWidget formField = state.widgetFor(field.getItem(0));
        if (formField == null) {
            return badObjectError();
        }

        return ScriptResult.ofValue(jsDoc.newNumber(formField.getLineWidth()));
    }

    /**
     * The width is converted to an int before queueing, so a fractional width reaches the widgets
     * truncated.
     */
    private ScriptResult setLineWidth(JsRuntime jsDoc, Object jsTarget) {
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        int lineWidth = jsDoc.toInt(jsTarget);

        if (!formManager.isSet()) {
            return badObjectError();
        }

        if (suspended) {
            queueChange(PendingChange.Kind.FP_LINEWIDTH, lineWidth);
        }
        else {
            setLineWidth(formManager.get(), currentName, currentIndex, lineWidth);
        }

        return ScriptResult.empty();
    }

    /**
     * Bit 4096 (0x1000) of a text field's flags.
     */
    private ScriptResult getMultiline(JsRuntime jsDoc) {
        return checkFlag(jsDoc, FormField.FieldKind.TEXT_FIELD, 4096);
    }

    private ScriptResult setMultiline(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Bit 2097152 (0x200000) of a list box, the same bit setCurrentValueIndices tests before using
     * more than one index.
     */
    private ScriptResult getMultipleSelection(JsRuntime jsDoc) {
        return checkFlag(jsDoc, FormField.FieldKind.LIST_BOX, 2097152);
    }

    private ScriptResult setMultipleSelection(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Returns the name as resolved by open, without any ".N" index, and only while a field of that
     * name exists.
     */
    private ScriptResult getName(JsRuntime jsDoc) {
        if (getFieldList().isEmpty()) {
            return badObjectError();
        }

        return ScriptResult.ofValue(jsDoc.newString(currentName.view()));
    }

    private ScriptResult setName(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Returns the option count of the first combo or list box found.
     */
    private ScriptResult getNumItems(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (!isListLike(field)) {
            return objectTypeError();
        }

        return ScriptResult.ofValue(jsDoc.newNumber(field.getOptionCount()));
    }

    private ScriptResult setNumItems(JsRuntime jsDoc, Object jsTarget) {
        return notSupported();
    }

    /**
     * Returns an array with the page index of each widget of the first field, in the form state's
     * order. A field with no widgets gives -1, and any widget failing isValidWidget turns the
     * whole result into a bad-object error.
     */
    private ScriptResult getPage(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        List<FieldWidget> heldData = getFormState().widgetsFor(field);
        if (heldData.isEmpty()) {
            return ScriptResult.ofValue(jsDoc.newNumber(-1));
        }

        // The array stays in widget order, so a field with widgets on pages 0 and 2 yields [0, 2].
        Object array = jsDoc.newArray();
        int position = 0;
        for (FieldWidget formField : heldData) {
            if (!isValidWidget(formField)) {
                return badObjectError();
            }
            jsDoc.setElement(array, position, jsDoc.newNumber(formField.getOwner().getPageIndex()));
            position++;
        }

        return ScriptResult.ofValue(array);
    }

    private ScriptResult setPage(JsRuntime jsDoc, Object jsTarget) {
        return readOnlyError();
    }

    private ScriptResult getPassword(JsRuntime jsDoc) {
        return checkFlag(jsDoc, FormField.FieldKind.TEXT_FIELD, 8192);
    }

    private ScriptResult setPassword(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * True when bit 4 of the selected widget's flags is set; setFlag sets this bit for display
     * codes 0, 1 and 3.
     */
    private ScriptResult getPrint(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        FormState state = getFormState();
        FieldWidget formField = state.widgetFor(getSelectedWidget(field));
        if (formField == null) {
            return badObjectError();
        }

        return ScriptResult.ofValue(jsDoc.newBoolean((formField.getFlags() & 4) != 0));
    }

    /**
     * Sets or clears bit 4 directly on the widgets, without a queue, so it takes effect at once
     * even while delay is on. The widget walk follows the static setters: all widgets with no
     * index, or the one widget at currentIndex. Refreshes pass false, so only the redraw runs.
     */
    private ScriptResult setPrint(JsRuntime jsDoc, Object jsTarget) {
        FormState state = getFormState();
        List<FormField> heldData = getFieldList();
        if (heldData.isEmpty()) {
            return badObjectError();
        }
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        boolean print = jsDoc.toBoolean(jsTarget);

        if (!formManager.isSet()) {
            return badObjectError();
        }

        // The form state is read at the top of the method, before the field list is checked.
        for (FormField field : heldData) {
            if (currentIndex < 0) {
                boolean hasChanged = false;
                int count = field.getItemCount();
                for (int j = 0; j < count; ++j) {
                    FieldWidget formField = state.widgetFor(field.getItem(j));
                    if (formField != null) {
                        int oldFlags = formField.getFlags();
                        // Example: flags 0x20 with print true become 0x24; flags 0x24 with print
                        // false become 0x20.
                        int newFlags = print ? (oldFlags | 4) : (oldFlags & ~4);
                        if (newFlags != formField.getFlags()) {
                            formField.setFlags(newFlags);
                            hasChanged = true;
                        }
                    }
                }
                if (hasChanged) {
                    refreshField(formManager.get(), field, false);
                }
            }
            else {
                // Unlike the static setters, an index past this field's widget count returns a
                // value error instead of returning silently.
                if (currentIndex >= field.getItemCount()) {
                    return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
                }

                ButtonWidget widget = field.getItem(currentIndex);
                if (widget != null) {
                    FieldWidget formField = state.widgetFor(widget);
                    if (formField != null) {
                        int oldFlags = formField.getFlags();
                        int newFlags = print ? (oldFlags | 4) : (oldFlags & ~4);
                        if (newFlags != formField.getFlags()) {
                            formField.setFlags(newFlags);
                            refreshWidget(formManager.get(), field.getItem(currentIndex), false);
                        }
                    }
                }
            }
        }

        return ScriptResult.empty();
    }

    /**
     * Bit 33554432 (0x2000000) of a radio field; getValueAsString tests the same bit for radio
     * buttons.
     */
    private ScriptResult getRadiosInUnison(JsRuntime jsDoc) {
        return checkFlag(jsDoc, FormField.FieldKind.RADIO_BUTTON, 33554432);
    }

    private ScriptResult setRadiosInUnison(JsRuntime jsDoc, Object jsTarget) {
        if (getFieldList().isEmpty()) {
            return badObjectError();
        }
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        return ScriptResult.empty();
    }

    /**
     * Reads bit 1 of the field flags, not of a widget, so all widgets of the field share the
     * result.
     */
    private ScriptResult getReadonly(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        return ScriptResult.ofValue(jsDoc.newBoolean((field.getFlags() & 1) != 0));
    }

    /**
     * Changes bit 1 of the first matching field's flags at once, without a queue and without a
     * widget refresh.
     */
    private ScriptResult setReadonly(JsRuntime jsDoc, Object jsTarget) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        boolean newReadOnlyState = jsDoc.toBoolean(jsTarget);
        int existingFlags = field.getFlags();
        // Example: flags 0x4 with readonly true become 0x5; flags 0x5 with readonly false become
        // 0x4.
        int newFlags = newReadOnlyState ? (existingFlags | 1)
            : (existingFlags & ~1);

        if (newFlags != existingFlags) {
            field.setFlags(newFlags);
        }

        return ScriptResult.empty();
    }

    /**
     * Returns the selected widget's rectangle as [left, top, right, bottom], each truncated to an
     * int, so 10.6 becomes 10.
     */
    private ScriptResult getRect(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        FormState state = getFormState();
        FieldWidget formField = state.widgetFor(getSelectedWidget(field));
        if (formField == null) {
            return badObjectError();
        }

        FloatRect2 rect = formField.getRect();
        Object array = jsDoc.newArray();
        jsDoc.setElement(array, 0, jsDoc.newNumber((int) rect.getLeft()));
        jsDoc.setElement(array, 1, jsDoc.newNumber((int) rect.getTop()));
        jsDoc.setElement(array, 2, jsDoc.newNumber((int) rect.getRight()));
        jsDoc.setElement(array, 3, jsDoc.newNumber((int) rect.getBottom()));

        return ScriptResult.ofValue(array);
    }

    /**
     * Needs an array of at least four numbers; extra elements are ignored, and fewer than four or
     * a non-array gives a value error.
     */
    private ScriptResult setRect(JsRuntime jsDoc, Object jsTarget) {
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        if (!jsDoc.isArray(jsTarget)) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
        }

        Object arrayObject = jsDoc.unwrapArray(jsTarget);
        if (jsDoc.lengthOf(arrayObject) < 4) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
        }

        // Each element goes through toInt, so fractional coordinates are truncated before becoming
        // floats.
        float left = jsDoc.toInt(jsDoc.getElement(arrayObject, 0));
        float top = jsDoc.toInt(jsDoc.getElement(arrayObject, 1));
        float right = jsDoc.toInt(jsDoc.getElement(arrayObject, 2));
        float bottom = jsDoc.toInt(jsDoc.getElement(arrayObject, 3));

        if (!formManager.isSet()) {
            return badObjectError();
        }

        // The array order [left, top, right, bottom] matches getRect and the FloatRect2
        // constructor, so a value read with getRect can be written back unchanged.
        FloatRect2 newRect = new FloatRect2(left, top, right, bottom);
        if (suspended) {
            queueChange(PendingChange.Kind.FP_RECT, newRect);
        }
        else {
            setRect(formManager.get(), currentName, currentIndex, newRect);
        }

        return ScriptResult.empty();
    }

    /**
     * Tests bit 2 of the field flags for every kind except push buttons.
     */
    private ScriptResult getRequired(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (field.getFieldKind() == FormField.FieldKind.PUSH_BUTTON) {
            return objectTypeError();
        }
        return ScriptResult.ofValue(jsDoc.newBoolean((field.getFlags() & 2) != 0));
    }

    private ScriptResult setRequired(JsRuntime jsDoc, Object jsTarget) {
        if (getFieldList().isEmpty()) {
            return badObjectError();
        }
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        return ScriptResult.empty();
    }

    /**
     * Same bit value as radiosInUnison, here tested on a text field.
     */
    private ScriptResult getRichText(JsRuntime jsDoc) {
        return checkFlag(jsDoc, FormField.FieldKind.TEXT_FIELD, 33554432);
    }

    private ScriptResult setRichText(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    private ScriptResult getRichValue(JsRuntime jsDoc) {
        return ScriptResult.empty();
    }

    private ScriptResult setRichValue(JsRuntime jsDoc, Object jsTarget) {
        return ScriptResult.empty();
    }

    /**
     * Returns the rotation of the selected widget as a number.
     */
    private ScriptResult getRotation(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        ButtonWidget widget = getSelectedWidget(field);
        if (widget == null) {
            return badObjectError();
        }

        return ScriptResult.ofValue(jsDoc.newNumber(widget.getRotation()));
    }

    private ScriptResult setRotation(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    private ScriptResult getSource(JsRuntime jsDoc) {
        return ScriptResult.empty();
    }

    private ScriptResult setSource(JsRuntime jsDoc, Object jsTarget) {
        return ScriptResult.empty();
    }

    /**
     * Same path as getFillColor, reading the colour under the border-colour key instead.
     */
    private ScriptResult getStrokeColor(JsRuntime jsDoc) {
        return getColorValue(jsDoc, BORDER_COLOR_NAME);
    }

    private ScriptResult setStrokeColor(JsRuntime jsDoc, Object jsTarget) {
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        if (!jsDoc.isArray(jsTarget)) {
            return badObjectError();
        }

        return ScriptResult.empty();
    }

    /**
     * Derives a style name from the selected check box or radio widget's caption through glyphFor.
     * Example: caption "8" gives "cross"; an empty caption on a radio button gives "circle".
     */
    private ScriptResult getStyle(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (!isButtonLike(field)) {
            return objectTypeError();
        }

        ButtonWidget widget = getSelectedWidget(field);
        if (widget == null) {
            return badObjectError();
        }

        String styleName;
        char glyph = glyphFor(widget.getCaption(), widget.getFieldType());
        // Any character without its own case, including the '4' that glyphFor returns by default,
        // maps to "check".
        switch (glyph) {
            case 'H' -> {
                styleName = "star";
            }
            case '8' -> {
                styleName = "cross";
            }
            case 'u' -> {
                styleName = "diamond";
            }
            case 'n' -> {
                styleName = "square";
            }
            case 'l' -> {
                styleName = "circle";
            }
            default -> {
                styleName = "check";
            }
        }

        return ScriptResult.ofValue(jsDoc.newString(styleName));
    }

    private ScriptResult setStyle(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    private ScriptResult getSubmitName(JsRuntime jsDoc) {
        return ScriptResult.empty();
    }

    private ScriptResult setSubmitName(JsRuntime jsDoc, Object jsTarget) {
        return ScriptResult.empty();
    }

    /**
     * Reads the text colour from the selected widget's default appearance and returns it as a
     * script colour value. A missing or transparent colour leaves the default-constructed
     * DeviceColor in place.
     */
    public ScriptResult getTextColor(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        ButtonWidget widget = getSelectedWidget(field);
        if (widget == null) {
            return badObjectError();
        }
        DefaultAppearance.ColorAndSpace cs = widget.getDefaultAppearance().getColorAndSpace();

        DeviceColor color = new DeviceColor();
        if ((cs != null) && (cs.colorSpace() != DeviceColor.ColorSpace.TRANSPARENT)) {
            // The packed value holds one colour byte in each 8-bit group below bit 24; the top
            // byte is not used.
            int abgr = cs.argb();
            // Example: 0xFF112233 gives the bytes 0x11, 0x22 and 0x33, passed in that order to
            // rgbFromBytes.
            color = DeviceColor.rgbFromBytes((abgr >> 16) & 0xFF, (abgr >> 8) & 0xFF, abgr & 0xFF);
        }

        // A null conversion result falls back to an empty array, the same fallback getColorValue
        // uses.
        Object retVal = ColorBridge.toScriptValue(jsDoc, color);
        return retVal != null ? ScriptResult.ofValue(retVal) : ScriptResult.ofValue(jsDoc.newArray());
    }

    public ScriptResult setTextColor(JsRuntime jsDoc, Object jsTarget) {
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        if (!jsDoc.isArray(jsTarget)) {
            return badObjectError();
        }

        return ScriptResult.empty();
    }

    /**
     * Returns the font name from the selected widget for push buttons, combo boxes, list boxes and
     * text fields.
     */
    private ScriptResult getTextFont(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        ButtonWidget widget = getSelectedWidget(field);
        if (widget == null) {
            return badObjectError();
        }

        // The widget is checked before the kind, so a field with no widget gives a bad-object
        // error even when its kind would also be rejected.
        FormField.FieldKind fieldKind = field.getFieldKind();
        if (fieldKind != FormField.FieldKind.PUSH_BUTTON
            && fieldKind != FormField.FieldKind.COMBO_BOX
            && fieldKind != FormField.FieldKind.LIST_BOX
            && fieldKind != FormField.FieldKind.TEXT_FIELD) {
            return objectTypeError();
        }

        // A null font name gives a bad-object error, not an empty string.
        Chars fontName = widget.getFontName();
        if (fontName == null) {
            return badObjectError();
        }

        return ScriptResult.ofValue(jsDoc.newString(fontName.view()));
    }

    private ScriptResult setTextFont(JsRuntime jsDoc, Object jsTarget) {
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        if (jsDoc.toPdfKey(jsTarget).isEmpty()) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
        }

        return ScriptResult.empty();
    }

    /**
     * Returns the default appearance font size truncated to an int, so 9.5 becomes 9.
     */
    private ScriptResult getTextSize(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        ButtonWidget widget = getSelectedWidget(field);
        if (widget == null) {
            return badObjectError();
        }

        return ScriptResult.ofValue(jsDoc.newNumber((int) widget.getDefaultAppearance().getFontSize()));
    }

    private ScriptResult setTextSize(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Maps the field kind to the script type name; any kind without a case here is reported as
     * "unknown".
     */
    private ScriptResult getType(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        switch (field.getFieldKind()) {
            case TEXT_FIELD:
                return ScriptResult.ofValue(jsDoc.newString("text"));
            case COMBO_BOX:
                return ScriptResult.ofValue(jsDoc.newString("combobox"));
            case CHECK_BOX:
                return ScriptResult.ofValue(jsDoc.newString("checkbox"));
            case RADIO_BUTTON:
                return ScriptResult.ofValue(jsDoc.newString("radiobutton"));
            case LIST_BOX:
                return ScriptResult.ofValue(jsDoc.newString("listbox"));
            case PUSH_BUTTON:
                return ScriptResult.ofValue(jsDoc.newString("button"));
            case SIGNATURE:
                return ScriptResult.ofValue(jsDoc.newString("signature"));
            default:
                return ScriptResult.ofValue(jsDoc.newString("unknown"));
        }
    }

    private ScriptResult setType(JsRuntime jsDoc, Object jsTarget) {
        return notSupported();
    }

    /**
     * Returns the field's tooltip text.
     */
    private ScriptResult getUserName(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        return ScriptResult.ofValue(jsDoc.newString(field.getTooltip().view()));
    }

    private ScriptResult setUserName(JsRuntime jsDoc, Object jsTarget) {
        return checkWritable(jsDoc, jsTarget);
    }

    /**
     * Returns the current value in a form that depends on the field kind. Check boxes and radio
     * buttons give the on-state text of the first checked widget or "Off". A list box with several
     * selections gives an array; otherwise a string is returned. Every successful result passes
     * through normalizeNumber.
     */
    private ScriptResult getValue(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        Object returnVal;
        switch (field.getFieldKind()) {
            case TEXT_FIELD:
            case COMBO_BOX: {
                returnVal = jsDoc.newString(field.getValue().view());
                break;
            }

            case CHECK_BOX:
            case RADIO_BUTTON: {
                returnVal = null;
                boolean foundItemChecked = false;
                int count = field.getItemCount();
                // Widgets are checked in item order, so only the first checked widget's on-state
                // text is returned.
                for (int j = 0; j < count; ++j) {
                    ButtonWidget widget = field.getItem(j);
                    if (widget.isChecked()) {
                        returnVal = jsDoc.newString(field.getItem(j).getOnStateText().view());
                        foundItemChecked = true;
                        break;
                    }
                }

                if (!foundItemChecked) {
                    returnVal = jsDoc.newString("Off");
                }
                break;
            }

            // Zero or one selection gives the field value as a string; more than one builds an
            // array of export values.
            case LIST_BOX: {
                if (field.getSelectionCount() <= 1) {
                    returnVal = jsDoc.newString(field.getValue().view());
                }
                else {
                    // For each selection the export value is used and falls back to the display
                    // text. Example: selected options 0 and 2 with export values "" and "B" give
                    // the display text of option 0 and then "B".
                    returnVal = jsDoc.newArray();
                    int selectionCount = field.getSelectionCount();
                    for (int i = 0; i < selectionCount; ++i) {
                        int offset = field.getSelectedIndexAt(i);
                        Object value = jsDoc.newString(field.getExportValue(offset).view());

                        // Fall back to the display value when the export value is empty.
                        if (jsDoc.toByteString(value).isEmpty()) {
                            value = jsDoc.newString(field.getDisplayValue(offset).view());
                        }

                        jsDoc.setElement(returnVal, i, value);
                    }
                }
                break;
            }

            case PUSH_BUTTON:
                return objectTypeError();

            default: {
                returnVal = jsDoc.newString(field.getValue().view());
                break;
            }
        }

        // Applies to strings and arrays alike, after the kind-specific value is built.
        returnVal = jsDoc.normalizeNumber(returnVal);
        return ScriptResult.ofValue(returnVal);
    }

    /**
     * Turns the script value into a list of strings, one for a plain value or one per element for
     * an array, then queues or applies it through setValues. Each element is converted with
     * toWideString, so numbers reach the field as text.
     */
    private ScriptResult setValue(JsRuntime jsDoc, Object jsTarget) {
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        List<Chars> array = new ArrayList<>();
        if (jsDoc.isArray(jsTarget)) {
            Object arrayObject = jsDoc.unwrapArray(jsTarget);
            for (int i = 0; i < jsDoc.lengthOf(arrayObject); ++i) {
                Chars value = jsDoc.toWideString(jsDoc.getElement(arrayObject, i));
                array.add(value);
            }
        }
        else {
            Chars value = jsDoc.toWideString(jsTarget);
            array.add(value);
        }

        if (!formManager.isSet()) {
            return badObjectError();
        }

        // Copied to an array so it can be stored in PendingChange.values and replayed later.
        Chars[] newValues = array.toArray(new Chars[0]);
        if (suspended) {
            queueChange(PendingChange.Kind.FP_VALUE, newValues);
        }
        else {
            setValues(formManager.get(), currentName, currentIndex, newValues);
        }

        return ScriptResult.empty();
    }

    /**
     * Like getValue but always returns one string. A check box reports "Yes" or "Off" from item 0
     * only. A radio group with bit 0x2000000 clear reports the first checked on-state text or
     * "Off"; with that bit set it falls to the plain field value. A list box with several
     * selections gives "".
     */
    private ScriptResult getValueAsString(JsRuntime jsDoc) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        if (field.getFieldKind() == FormField.FieldKind.PUSH_BUTTON) {
            return objectTypeError();
        }
        else if (field.getFieldKind() == FormField.FieldKind.CHECK_BOX) {
            // Only item 0 is consulted, so a check box with several widgets reports the state of
            // the first.
            if (field.getItemCount() == 0) {
                return badObjectError();
            }
            ButtonWidget widget = field.getItem(0);
            return ScriptResult.ofValue(jsDoc.newString(widget.isChecked() ? "Yes" : "Off"));
        }
        else if (field.getFieldKind() == FormField.FieldKind.RADIO_BUTTON
            && (field.getFlags() & 0x2000000) == 0) {
            // This branch runs only when bit 0x2000000, the radiosInUnison bit, is clear.
            int count = field.getItemCount();
            for (int j = 0; j < count; ++j) {
                ButtonWidget widget = field.getItem(j);
                if (widget.isChecked()) {
                    Object item = jsDoc.newString(field.getItem(j).getOnStateText().view());
                    return ScriptResult.ofValue(item);
                }
            }

            return ScriptResult.ofValue(jsDoc.newString("Off"));
        }
        else if (field.getFieldKind() == FormField.FieldKind.LIST_BOX
            && (field.getSelectionCount() > 1)) {
            // An empty string replaces the array that getValue would return for several
            // selections.
            return ScriptResult.ofValue(jsDoc.newString(""));
        }
        else {
            return ScriptResult.ofValue(jsDoc.newString(field.getValue().view()));
        }
    }

    private ScriptResult setValueAsString(JsRuntime jsDoc, Object jsTarget) {
        return notSupported();
    }

    /**
     * Shared by fill and stroke colour: finds the selected widget, reads its colour through
     * colourOf with the given key, and converts it to a script value, falling back to an empty
     * array when conversion returns null.
     */
    private ScriptResult getColorValue(JsRuntime jsDoc, PdfKey propName) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        ButtonWidget widget = getSelectedWidget(field);
        if (widget == null) {
            return badObjectError();
        }

        Object retVal = ColorBridge.toScriptValue(jsDoc, colourOf(widget, propName));
        return retVal != null ? ScriptResult.ofValue(retVal) : ScriptResult.ofValue(jsDoc.newArray());
    }

    /**
     * For a text field with bit 0x100000 set, asks the form manager for a file name and stores it
     * as the field value without notification, then refreshes with the value rebind turned on. An
     * empty name leaves the field unchanged but still returns an empty result.
     */
    private ScriptResult browseForFileToSubmit(JsRuntime jsDoc, Object[] args) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        // The flag is tested before the kind, and both must hold; any other field gives a type
        // error.
        if ((field.getFlags() & 0x100000) != 0
            && field.getFieldKind() == FormField.FieldKind.TEXT_FIELD) {
            Chars fileName = formManager.get().browseForFile();
            if (!fileName.isEmpty()) {
                field.setValue(fileName, FormField.NotifyMode.kDoNotNotify);
                refreshField(formManager.get(), field, true);
            }

            return ScriptResult.empty();
        }

        return objectTypeError();
    }

    /**
     * Returns one caption of the push button chosen by the first argument: 0 for the normal
     * caption, 1 for the alternate and 2 for the rollover. The face defaults to 0.
     */
    private ScriptResult buttonGetCaption(JsRuntime jsDoc, Object[] args) {
        int nFace = 0;
        if (args.length >= 1) {
            nFace = jsDoc.toInt(args[0]);
        }

        ScriptResult[] result = new ScriptResult[1];
        ButtonWidget widget = pushButtonWidget(result);
        if (widget == null) {
            return result[0];
        }

        // The face is checked after the widget lookup, so a missing push button reports its error
        // before a bad face number does.
        if (nFace == 0) {
            return ScriptResult.ofValue(jsDoc.newString(widget.getCaption().view()));
        }
        else if (nFace == 1) {
            return ScriptResult.ofValue(jsDoc.newString(widget.getAlternateCaption().view()));
        }
        else if (nFace == 2) {
            return ScriptResult.ofValue(jsDoc.newString(widget.getRolloverCaption().view()));
        }
        else {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
        }
    }

    /**
     * Checks the face number before the widget lookup, unlike buttonGetCaption; a face outside 0
     * to 2 gives a value error. A valid face does not change the result.
     */
    private ScriptResult buttonGetIcon(JsRuntime jsDoc, Object[] args) {
        if (args.length >= 1) {
            int nFace = jsDoc.toInt(args[0]);
            if ((nFace < 0) || (nFace > 2)) {
                return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
            }
        }

        ScriptResult[] result = new ScriptResult[1];
        ButtonWidget widget = pushButtonWidget(result);
        if (widget == null) {
            return result[0];
        }

        // Creates a new script Icon object using IconObject's registered class id and returns its
        // script target.
        Object retVal = jsDoc.createObject(IconObject.getClassId(), JsObjectType.DYNAMIC);
        if (retVal == null) {
            return badObjectError();
        }

        // The host object is unwrapped and type-checked, so a wrong host type gives a bad-object
        // error instead of a cast failure.
        Object typeSafeValue = jsDoc.unwrapHost(retVal);
        IconObject icon = (typeSafeValue instanceof IconObject) ? (IconObject) typeSafeValue : null;
        return icon != null ? ScriptResult.ofValue(icon.getTarget()) : badObjectError();
    }

    private ScriptResult buttonImportIcon(JsRuntime jsDoc, Object[] args) {
        return ScriptResult.empty();
    }

    private ScriptResult buttonSetCaption(JsRuntime jsDoc, Object[] args) {
        return notSupported();
    }

    private ScriptResult buttonSetIcon(JsRuntime jsDoc, Object[] args) {
        return notSupported();
    }

    /**
     * Checks or unchecks one widget of a check box or radio button. The first argument is required
     * and gives the widget index; the optional second argument gives the state and defaults to
     * true. The change is applied at once with notification, even while delay is on.
     */
    private ScriptResult checkThisBox(JsRuntime jsDoc, Object[] args) {
        int argCount = args.length;
        // A missing index is reported before the appearance check, so an empty call gives a
        // parameter error even on a read-only form.
        if (argCount == 0) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }

        if (!appearanceEnabled) {
            return readOnlyError();
        }

        int index = jsDoc.toInt(args[0]);

        boolean state = true;
        if (argCount >= 2) {
            state = jsDoc.toBoolean(args[1]);
        }

        if (!formManager.isSet()) {
            return badObjectError();
        }

        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (!isButtonLike(field)) {
            return objectTypeError();
        }

        // The index must be within the field's widget count; -1 and values past the end give a
        // value error.
        if (index < 0 || index >= field.getItemCount()) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
        }

        // applyCheck receives the state as given; the field is then refreshed with the value
        // rebind turned on.
        field.applyCheck(index, state, FormField.NotifyMode.kNotify);
        refreshField(formManager.get(), field, true);

        return ScriptResult.empty();
    }

    private ScriptResult clearItems(JsRuntime jsDoc, Object[] args) {
        return ScriptResult.empty();
    }

    /**
     * After checking appearance, argument count and index range, it returns whether the field is a
     * check box or radio button; no field state is read or changed.
     */
    private ScriptResult defaultIsChecked(JsRuntime jsDoc, Object[] args) {
        if (!appearanceEnabled) {
            return readOnlyError();
        }

        if (args.length == 0) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }

        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        int index = jsDoc.toInt(args[0]);
        if (index < 0 || index >= field.getItemCount()) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
        }

        return ScriptResult.ofValue(jsDoc.newBoolean(isButtonLike(field)));
    }

    private ScriptResult deleteItemAt(JsRuntime jsDoc, Object[] args) {
        return ScriptResult.empty();
    }

    /**
     * Returns a "Field" object for each field sharing this name, sorted by fully qualified name.
     * Each new object is opened on its full name, so it resolves on its own from the same script
     * document. If any object cannot be created, the whole call returns a bad-object error.
     */
    private ScriptResult getArray(JsRuntime jsDoc, Object[] args) {
        List<FormField> heldData = getFieldList();
        if (heldData.isEmpty()) {
            return badObjectError();
        }

        List<Chars> names = new ArrayList<>();
        for (FormField field : heldData) {
            names.add(field.getFullyQualifiedName());
        }

        // Sorting by name makes the array order independent of the form's internal field order.
        names.sort((first, second) -> first.compareTo(second.view()));

        Object returnVal = jsDoc.newArray();
        int position = 0;
        for (Chars name : names) {
            Object item = jsDoc.createObject(FormFieldObject.getClassId(), JsObjectType.DYNAMIC);
            if (item == null) {
                return badObjectError();
            }
            else {
                FormFieldObject nativeObj = (FormFieldObject) jsDoc.unwrapHost(item);
                // The child opens with the full name, so a child whose name contains ".." is
                // collapsed again by open.
                nativeObj.open(scriptDocument, name);
                jsDoc.setElement(returnVal, position++, nativeObj.getTarget());
            }
        }

        return ScriptResult.ofValue(returnVal);
    }

    /**
     * Returns the export or display text of one option of a combo or list box. A missing or
     * out-of-range index is replaced by the last option. Example: with 3 options, index 7 or no
     * index gives option 2. With no options at all the result is a value error.
     */
    private ScriptResult getItemAt(JsRuntime jsDoc, Object[] args) {
        int argCount = args.length;
        int index = -1;
        if (argCount >= 1) {
            index = jsDoc.toInt(args[0]);
        }

        // The second argument chooses export (true, the default) or display text.
        boolean useExportValue = true;
        if (argCount >= 2) {
            useExportValue = jsDoc.toBoolean(args[1]);
        }

        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (!isListLike(field)) {
            return objectTypeError();
        }

        if (index < 0 || index >= field.getOptionCount()) {
            index = field.getOptionCount() - 1;
        }
        // Reached with a negative index only when the option count is 0.
        if (index < 0) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
        }

        if (!useExportValue) {
            return ScriptResult.ofValue(jsDoc.newString(field.getDisplayValue(index).view()));
        }

        // An empty export value falls back to the display value.
        Chars exportValue = field.getExportValue(index);
        if (exportValue.isEmpty()) {
            return ScriptResult.ofValue(jsDoc.newString(field.getDisplayValue(index).view()));
        }
        else {
            return ScriptResult.ofValue(jsDoc.newString(exportValue.view()));
        }
    }

    private ScriptResult getLock(JsRuntime jsDoc, Object[] args) {
        return notSupported();
    }

    private ScriptResult insertItemAt(JsRuntime jsDoc, Object[] args) {
        return ScriptResult.empty();
    }

    /**
     * Returns whether the widget at the first argument is checked. The index is checked against
     * the widget count before the kind, so a bad index gives a value error even on a field that is
     * not a button. Other kinds with a valid index return false.
     */
    private ScriptResult isBoxChecked(JsRuntime jsDoc, Object[] args) {
        int index = -1;
        if (args.length >= 1) {
            index = jsDoc.toInt(args[0]);
        }

        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (index < 0 || index >= field.getItemCount()) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
        }

        if (!isButtonLike(field)) {
            return ScriptResult.ofValue(jsDoc.newBoolean(false));
        }

        ButtonWidget widget = field.getItem(index);
        return ScriptResult.ofValue(jsDoc.newBoolean(widget.isChecked()));
    }

    /**
     * Same checks and order as isBoxChecked, but reads the widget's default-checked state.
     */
    private ScriptResult isDefaultChecked(JsRuntime jsDoc, Object[] args) {
        int index = -1;
        if (args.length >= 1) {
            index = jsDoc.toInt(args[0]);
        }

        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }
        if (index < 0 || index >= field.getItemCount()) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
        }

        if (!isButtonLike(field)) {
            return ScriptResult.ofValue(jsDoc.newBoolean(false));
        }

        ButtonWidget widget = field.getItem(index);
        return ScriptResult.ofValue(jsDoc.newBoolean(widget.isDefaultChecked()));
    }

    private ScriptResult setAction(JsRuntime jsDoc, Object[] args) {
        return ScriptResult.empty();
    }

    /**
     * Asks the form manager to focus a widget of the first field. With one widget it uses that
     * widget. With several it uses the one whose context equals the root id of the current page's
     * controller. If no widget matches, nothing is focused and an empty result is still returned.
     */
    private ScriptResult setFocus(JsRuntime jsDoc, Object[] args) {
        FormField field = getFirstField();
        if (field == null) {
            return badObjectError();
        }

        int count = field.getItemCount();
        if (count < 1) {
            return badObjectError();
        }

        FormState state = getFormState();
        FieldWidget formField = null;
        // Several widgets need the current page to choose one; with no current page the call fails
        // with a bad-object error.
        if (count != 1) {
            // With several widgets, pick the one in the context of the focused component.
            CorePage focus = formManager.get().getCurrentPage();
            if (focus == null) {
                return badObjectError();
            }
            // getOrCreateController may create a controller for the current page as a side effect
            // of this lookup.
            Context controller = formManager.get().getOrCreateController(focus);
            for (int i = 0; i < count; ++i) {
                FieldWidget current = state.widgetFor(field.getItem(i));
                // Contexts are compared by reference, and the first widget that matches wins.
                if (current != null && (current.getContext() == controller.getRootId())) {
                    formField = current;
                    break;
                }
            }
        }
        else {
            formField = state.widgetFor(field.getItem(0));
        }

        if (formField != null) {
            formManager.get().requestFocus(formField);
        }

        return ScriptResult.empty();
    }

    private ScriptResult setItems(JsRuntime jsDoc, Object[] args) {
        return ScriptResult.empty();
    }

    private ScriptResult setLock(JsRuntime jsDoc, Object[] args) {
        return notSupported();
    }

    private ScriptResult signatureGetModifications(JsRuntime jsDoc, Object[] args) {
        return notSupported();
    }

    private ScriptResult signatureGetSeedValue(JsRuntime jsDoc, Object[] args) {
        return notSupported();
    }

    private ScriptResult signatureInfo(JsRuntime jsDoc, Object[] args) {
        return notSupported();
    }

    private ScriptResult signatureSetSeedValue(JsRuntime jsDoc, Object[] args) {
        return notSupported();
    }

    private ScriptResult signatureSign(JsRuntime jsDoc, Object[] args) {
        return notSupported();
    }

    private ScriptResult signatureValidate(JsRuntime jsDoc, Object[] args) {
        return notSupported();
    }

    /**
     * Sets the delay state for this object. Turning it on only sets the flag. Turning it off also
     * asks the script document to remove the actions queued for this name and index; replaying
     * PendingChange values is done through applyChange, not here.
     */
    private void setSuspended(boolean isSuspended) {
        suspended = isSuspended;
        if (suspended) {
            return;
        }
        if (scriptDocument != null) {
            // Uses the current name and index, so actions queued under another index are not
            // removed by this call.
            scriptDocument.removeActions(currentName, currentIndex);
        }
    }

    /**
     * Each queueChange overload fills exactly one payload field of a new PendingChange, tagged
     * with this object's name and index, and adds it to the document. A new kind must fill the
     * field that applyChange reads for it: intValue for display and line width, boolValue for
     * hidden, borderStyle, rect, indices or values for the rest.
     */
    private void queueChange(PendingChange.Kind kind, int val) {
        PendingChange pendingChange = new PendingChange(kind, currentIndex, currentName);
        pendingChange.intValue = val;
        scriptDocument.addAction(pendingChange);
    }

    private void queueChange(PendingChange.Kind kind, boolean val) {
        PendingChange pendingChange = new PendingChange(kind, currentIndex, currentName);
        pendingChange.boolValue = val;
        scriptDocument.addAction(pendingChange);
    }

    private void queueChange(PendingChange.Kind kind, PdfKey val) {
        PendingChange pendingChange = new PendingChange(kind, currentIndex, currentName);
        pendingChange.borderStyle = val;
        scriptDocument.addAction(pendingChange);
    }

    private void queueChange(PendingChange.Kind kind, FloatRect2 val) {
        PendingChange pendingChange = new PendingChange(kind, currentIndex, currentName);
        pendingChange.rect = val;
        scriptDocument.addAction(pendingChange);
    }

    private void queueChange(PendingChange.Kind kind, int[] val) {
        PendingChange pendingChange = new PendingChange(kind, currentIndex, currentName);
        pendingChange.indices = val;
        scriptDocument.addAction(pendingChange);
    }

    private void queueChange(PendingChange.Kind kind, Chars[] val) {
        PendingChange pendingChange = new PendingChange(kind, currentIndex, currentName);
        pendingChange.values = val;
        scriptDocument.addAction(pendingChange);
    }

    /**
     * Replays one queued change through the same static setter that runs when delay is off, using
     * the name and index stored in the change instead of an open object. Kinds without a case are
     * ignored.
     */
    static void applyChange(FormManager formManager, PendingChange fpHint) {
        // Queued and immediate changes take the same path, so their checks, early returns and
        // refreshes are the same.
        switch (fpHint.kind) {
            case FP_BORDERSTYLE -> {
                setBorderStyle(formManager, fpHint.name, fpHint.index, fpHint.borderStyle);
            }
            case FP_CURRENTVALUEINDICES -> {
                setCurrentValueIndices(formManager, fpHint.name, fpHint.index, fpHint.indices);
            }
            case FP_DISPLAY -> {
                setDisplay(formManager, fpHint.name, fpHint.index, fpHint.intValue);
            }
            case FP_HIDDEN -> {
                setHidden(formManager, fpHint.name, fpHint.index, fpHint.boolValue);
            }
            case FP_LINEWIDTH -> {
                setLineWidth(formManager, fpHint.name, fpHint.index, fpHint.intValue);
            }
            case FP_RECT -> {
                setRect(formManager, fpHint.name, fpHint.index, fpHint.rect);
            }
            case FP_VALUE -> {
                setValues(formManager, fpHint.name, fpHint.index, fpHint.values);
            }
            default -> {
            }
        }
    }
}
