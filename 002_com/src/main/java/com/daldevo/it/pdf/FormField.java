/*
 * Wraps one field dictionary of an AcroForm and reads and writes its type, value, selection and
 * widget states. The constructor derives the field type and several cached booleans from /FT and
 * /Ff. Every read walks /Parent links through findAttributeDepth, while every write goes into this
 * field's own dictionary. Text, combo and list changes ask the form's canEditField or
 * canFormatField first and send notifyFieldEdited or notifyFieldFormatted afterward. Check boxes
 * and radio buttons act on the widgets that form.getWidgets returns and then set /V to a name.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A single form field: access to its field dictionary, its value and options,
 * and its widgets.
 */
public final class FormField
{
    /**
     * The field type, derived from /FT and the flags in /Ff.
     */
    public enum FieldType
    {
        /**
         * UNKNOWN stays when /FT is absent or matches none of the four type names, and
         * readFieldType then leaves every cached boolean false.
         */
        UNKNOWN, PUSH_BUTTON, RADIO_BUTTON, CHECK_BOX, TEXT, RICH_TEXT, FILE, LIST_BOX,
        COMBO_BOX, SIGN
    }

    /**
     * A coarser grouping that getFieldKind returns: TEXT, RICH_TEXT and FILE all map to
     * TEXT_FIELD, and SIGN maps to SIGNATURE.
     */
    public enum FieldKind
    {
        UNKNOWN, PUSH_BUTTON, CHECK_BOX, RADIO_BUTTON, COMBO_BOX, LIST_BOX, TEXT_FIELD, SIGNATURE
    }

    /**
     * The upward link that findAttributeDepth and buildFullName follow; every inherited lookup in
     * this class depends on it.
     */
    private static final PdfKey PARENT_KEY = PdfKey.of("Parent");
    public static final PdfKey FIELD_TYPE_KEY = PdfKey.of("FT");
    public static final PdfKey PARTIAL_NAME_KEY = PdfKey.of("T");
    public static final PdfKey FLAGS_KEY = PdfKey.of("Ff");
    public static final PdfKey VALUE_KEY = PdfKey.of("V");
    public static final PdfKey DEFAULT_APPEARANCE_KEY = PdfKey.of("DA");
    public static final PdfKey QUADDING_KEY = PdfKey.of("Q");
    public static final PdfKey DEFAULT_VALUE_KEY = PdfKey.of("DV");
    public static final PdfKey KIDS_KEY = PdfKey.of("Kids");
    public static final PdfKey TOOLTIP_KEY = PdfKey.of("TU");
    public static final PdfKey MAPPING_NAME_KEY = PdfKey.of("TM");
    public static final PdfKey ADDITIONAL_ACTIONS_KEY = PdfKey.of("AA");
    public static final PdfKey RICH_VALUE_KEY = PdfKey.of("RV");
    /**
     * An /Opt entry is either a plain string or an [export display] pair; getOptionValue picks
     * element 0 for export and element 1 for display.
     */
    private static final PdfKey OPTIONS_KEY = PdfKey.of("Opt");
    /**
     * /I holds the selected option indices in ascending order; storeSelection and recordIndex
     * write it, and clearValue and applyValue remove it.
     */
    private static final PdfKey INDICES_KEY = PdfKey.of("I");
    private static final PdfKey TOP_INDEX_KEY = PdfKey.of("TI");
    private static final PdfKey MAX_LEN_KEY = PdfKey.of("MaxLen");
    /**
     * Returned by findValue when no widget is checked, so an all-unchecked button field reads as
     * Off rather than empty.
     */
    private static final Chars offValue = Chars.fromAscii(PdfKey.of("Off").view());

    /**
     * Compared with the inherited /FT name in readFieldType to pick the field type.
     */
    public static final PdfKey buttonTypeName = PdfKey.of("Btn");
    public static final PdfKey textTypeName = PdfKey.of("Tx");
    public static final PdfKey choiceTypeName = PdfKey.of("Ch");
    public static final PdfKey signatureTypeName = PdfKey.of("Sig");

    private final AcroForm form;
    private final PdfDictionary fieldDict;
    /**
     * Set once by the constructor. setFlags changes /Ff but recomputes neither this nor the cached
     * booleans below.
     */
    private FieldType type = FieldType.UNKNOWN;
    private boolean readOnly;
    private boolean noExport;
    /**
     * Set only for list boxes; when true, storeSelection writes /V as an array of export values.
     */
    private boolean multiSelect;
    /**
     * For radio buttons it comes from /Ff bit 0x2000000, and for check boxes it is always true.
     * applyCheck uses it to decide whether widgets that share an on-state text move together.
     */
    private boolean radiosInUnison;
    /**
     * Decides whether isOptionSelected reads /I or /V. It is computed for choice fields at
     * construction and rechecked only in setSelectedIndex while it is false, so once true it stays
     * true.
     */
    private boolean indicesConsistent;

    /**
     * Initializes the type from /FT and /Ff.
     * @param form the containing form
     * @param fieldDict the field dictionary
     */
    FormField(AcroForm form, PdfDictionary fieldDict)
    {
        this.form = form;
        this.fieldDict = fieldDict;
        // Must run after fieldDict is assigned, because the type lookup walks up from it.
        readFieldType();
    }

    private void readFieldType()
    {
        PdfObject typeAttr = findInheritedAttribute(FIELD_TYPE_KEY);
        // When /FT is missing everywhere up the chain, the name is PdfKey.EMPTY, which matches no
        // type name and leaves the type UNKNOWN.
        PdfKey typeName = typeAttr != null ? typeAttr.getBytes() : PdfKey.EMPTY;
        int flags = getFlags();
        // Mask 1 is read-only and mask 4 is no-export. Both are read only here, so setFlags does
        // not update them or the type.
        readOnly = (flags & 1) != 0;
        noExport = (flags & 4) != 0;
        if (buttonTypeName.equals(typeName))
        {
            // Bit 0x8000 is tested before 0x10000, so a button field with both bits set becomes a
            // radio button, not a push button.
            if ((flags & 0x8000) != 0)
            {
                type = FieldType.RADIO_BUTTON;
                radiosInUnison = (flags & 0x2000000) != 0;
            }
            else if ((flags & 0x10000) != 0)
            {
                type = FieldType.PUSH_BUTTON;
            }
            else
            {
                type = FieldType.CHECK_BOX;
                // Check boxes always act in unison, so several widgets with the same on-state text
                // check and uncheck together.
                radiosInUnison = true;
            }
        }
        else if (textTypeName.equals(typeName))
        {
            // Bit 0x100000 is tested first, so a text field with both 0x100000 and 0x2000000 set
            // is FILE, not RICH_TEXT. The same 0x2000000 bit that marks radios in unison marks
            // rich text here.
            if ((flags & 0x100000) != 0)
            {
                type = FieldType.FILE;
            }
            else if ((flags & 0x2000000) != 0)
            {
                type = FieldType.RICH_TEXT;
            }
            else
            {
                type = FieldType.TEXT;
            }
        }
        else if (choiceTypeName.equals(typeName))
        {
            // Bit 0x20000 makes a combo box; only list boxes read the multi-select bit 0x200000.
            if ((flags & 0x20000) != 0)
            {
                type = FieldType.COMBO_BOX;
            }
            else
            {
                type = FieldType.LIST_BOX;
                multiSelect = (flags & 0x200000) != 0;
            }
            // Computed only for choice fields, because hasConsistentIndices throws for every other
            // type.
            indicesConsistent = hasConsistentIndices();
        }
        else if (signatureTypeName.equals(typeName))
        {
            type = FieldType.SIGN;
        }
    }

    public PdfDictionary getFieldDict()
    {
        return fieldDict;
    }

    public FieldType getType()
    {
        return type;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    /** Ff bit 2: the field must have a value when the form is submitted. */
    public boolean isRequired()
    {
        // Unlike read-only and no-export, this bit is read again on each call, so it reflects
        // later setFlags calls.
        return (getFlags() & 2) != 0;
    }

    public boolean isNoExport()
    {
        return noExport;
    }

    public PdfObject findAttribute(PdfKey key)
    {
        return findInheritedAttribute(key);
    }

    private PdfObject findInheritedAttribute(PdfKey key)
    {
        // Depth starts at 0, so the walk covers the field itself plus up to 32 ancestors.
        return findAttributeDepth(fieldDict, key, 0);
    }

    /**
     * The full name, concatenated from the /T of parents with the . separator.
     * @return the fully qualified field name
     */
    public Chars getFullyQualifiedName()
    {
        return buildFullName(fieldDict);
    }

    public FieldKind getFieldKind()
    {
        switch (type)
        {
            case PUSH_BUTTON:
                return FieldKind.PUSH_BUTTON;
            case RADIO_BUTTON:
                return FieldKind.RADIO_BUTTON;
            case CHECK_BOX:
                return FieldKind.CHECK_BOX;
            case TEXT:
            case RICH_TEXT:
            case FILE:
                return FieldKind.TEXT_FIELD;
            case LIST_BOX:
                return FieldKind.LIST_BOX;
            case COMBO_BOX:
                return FieldKind.COMBO_BOX;
            case SIGN:
                return FieldKind.SIGNATURE;
            default:
                return FieldKind.UNKNOWN;
        }
    }

    public AdditionalActions getAdditionalActions()
    {
        PdfObject actionsAttr = findInheritedAttribute(ADDITIONAL_ACTIONS_KEY);
        // A missing /AA still yields an AdditionalActions object, built over null.
        return new AdditionalActions(actionsAttr != null ? actionsAttr.getDictionary() : null);
    }

    public Chars getTooltip()
    {
        PdfObject tooltipAttr = findInheritedAttribute(TOOLTIP_KEY);
        // A missing /TU, here or in any ancestor, gives Chars.EMPTY rather than null.
        return tooltipAttr != null ? tooltipAttr.getRange() : Chars.EMPTY;
    }

    public Chars getMappingName()
    {
        PdfObject attr = findInheritedAttribute(MAPPING_NAME_KEY);
        return attr != null ? attr.getRange() : Chars.EMPTY;
    }

    public AcroForm getForm()
    {
        return form;
    }

    public int getFlags()
    {
        PdfObject flagsAttr = findInheritedAttribute(FLAGS_KEY);
        // Inherited like other attributes, so a kid without /Ff reports its parent's flags; with
        // /Ff missing everywhere the result is 0.
        return flagsAttr != null ? flagsAttr.getInt() : 0;
    }

    public void setFlags(int flags)
    {
        // Writes only this dictionary and leaves the cached type, read-only, no-export,
        // multi-select and unison values as they were at construction.
        fieldDict.put(FLAGS_KEY, new PdfNumber(flags));
    }

    public int getItemCount()
    {
        // Each call asks the form for the widget list again; getItem and indexOfItem do the same,
        // so a loop over items queries the form on every step.
        return getItems().size();
    }

    public ButtonWidget getItem(int index)
    {
        return getItems().get(index);
    }

    public int indexOfItem(ButtonWidget item)
    {
        if (item == null)
        {
            return -1;
        }
        List<ButtonWidget> widgets = getItems();
        // The position comes from the list's indexOf, so the first widget equal to the argument
        // wins, and an absent widget gives -1.
        return widgets.indexOf(item);
    }

    public Chars getValue()
    {
        return resolveValue(false);
    }

    public Chars getDefaultValue()
    {
        return resolveValue(true);
    }

    private Chars resolveValue(boolean useDefault)
    {
        if (type == FieldType.CHECK_BOX || type == FieldType.RADIO_BUTTON)
        {
            // Button fields have no string /V to read; their value is the first checked widget's
            // on-state text, or Off.
            return findValue(useDefault);
        }
        PdfObject value = useDefault ? findDefaultValueAttr() : findValueAttr();
        if (value == null)
        {
            // no /V: fall back to /DV, except for plain text fields
            if (!useDefault && type != FieldType.TEXT)
            {
                // So any field other than TEXT that has no /V reports its /DV instead, while a
                // TEXT field reports empty.
                value = findDefaultValueAttr();
            }
            if (value == null)
            {
                return Chars.EMPTY;
            }
        }
        // value may be a string, string stream, or array of strings
        if (!value.isHexString() && !value.isStream())
        {
            // Names, numbers and other plain objects read as empty; an array reads as the range of
            // its first element, so a multi-select /V reports only its first value.
            if (value.isArray())
            {
                PdfObject element = value.asArray().get(0);
                if (element != null)
                {
                    return element.getRange();
                }
            }
            return Chars.EMPTY;
        }
        return value.getRange();
    }

    /**
     * These constants set the notification parameter for setValue.
     */
    public enum NotifyMode
    {
        /**
         * kNotify runs the form's vetoing check before writing and the matching notification
         * afterward; kDoNotNotify writes with neither.
         */
        kDoNotNotify, kNotify
    }

    public boolean setValue(Chars value)
    {
        FieldType type = getType();
        if (type == FieldType.TEXT || type == FieldType.RICH_TEXT || type == FieldType.FILE
                || type == FieldType.COMBO_BOX)
        {
            return setValue(value, NotifyMode.kNotify);
        }
        // List boxes, buttons, signatures and unknown fields are rejected here; their values
        // change through the index or widget methods.
        throw new IllegalStateException(
                "setValue applies to text and combo fields; use checkControl or setSelectedOptions");
    }

    public boolean setValue(Chars value, NotifyMode notify)
    {
        return applyValue(value, false, notify);
    }

    /**
     * isSet chooses the target: true writes /DV and leaves selections alone, false writes /V and
     * updates /I or the widgets. Returns false only when the form vetoes the change, or when a
     * list-box value is not an option or is already the default.
     */
    public boolean applyValue(Chars value, boolean isSet, NotifyMode notify)
    {
        switch (getType())
        {
            case TEXT:
            case RICH_TEXT:
            case FILE:
            case COMBO_BOX:
                Chars newValue = value;
                if (notify == NotifyMode.kNotify)
                {
                    // The form sees the proposed value before anything is written, so a refusal
                    // leaves the dictionary untouched.
                    if (!form.canEditField(this, newValue))
                    {
                        // not accepted
                        return false;
                    }
                }

                PdfKey valueKey = isSet ? DEFAULT_VALUE_KEY : VALUE_KEY;
                // Stored as a hex string built from the value's bytes, under /DV or /V depending
                // on isSet.
                fieldDict.put(valueKey, new PdfHexString(newValue.view()));

                // Only combo boxes look the value up among the options; text, rich text and file
                // fields always take the -1 branch.
                int optionIndex = getType() == FieldType.COMBO_BOX ? indexOfOption(newValue)
                        : -1;
                if (optionIndex < 0)
                {
                    // not an option, so the indices are invalid
                    if (type == FieldType.RICH_TEXT && !isSet)
                    {
                        // copy the new value to the rich value as well
                        fieldDict.put(RICH_VALUE_KEY, fieldDict.getValue(valueKey).copy());
                    }
                    // Dropping /I keeps a free-typed value from being paired with indices that no
                    // longer match it.
                    fieldDict.remove(INDICES_KEY);
                }
                else if (!isSet)
                {
                    // phase 1: turn all options off
                    clearValue(NotifyMode.kDoNotNotify);
                    // phase 2: select the matching option without notifying
                    setSelectedIndex(optionIndex, NotifyMode.kDoNotNotify);
                }
                if (notify == NotifyMode.kNotify)
                {
                    // Sent only after the dictionary has been updated, so listeners see the new
                    // value.
                    form.notifyFieldEdited(this);
                }
                break;
            case LIST_BOX:
                // A list box accepts only a value equal to an option's export value; anything else
                // returns false with no change.
                int listIndex = indexOfOption(value);
                if (listIndex < 0)
                {
                    return false;
                }
                // For defaults, a value that /DV already names counts as no change and returns
                // false.
                if (isSet && listIndex == getSelectedIndex())
                {
                    return false;
                }
                if (notify == NotifyMode.kNotify)
                {
                    // List boxes use the format check, while text and combo fields use the edit
                    // check.
                    if (!form.canFormatField(this, value))
                    {
                        return false;
                    }
                }
                if (!isSet)
                {
                    clearValue(NotifyMode.kDoNotNotify);
                    setSelectedIndex(listIndex, NotifyMode.kDoNotNotify);
                }
                if (notify == NotifyMode.kNotify)
                {
                    form.notifyFieldFormatted(this);
                }
                break;
            case CHECK_BOX:
            case RADIO_BUTTON:
                // The result of selectValue is ignored, so button changes always report true.
                selectValue(value, isSet, notify);
                break;
            case PUSH_BUTTON:
            default:
                // Push buttons hold no value; nothing is written and true is still returned.
                break;
        }
        return true;
    }

    public boolean selectOption(int index)
    {
        requireChoice();
        // Out-of-range indices throw here, while setSelectedIndex ignores them.
        if (index < 0 || index >= getOptionCount())
        {
            throw new IllegalArgumentException("option index " + index + " out of range");
        }
        // The veto is asked once with the target export value; the clear and select that follow
        // run silently, so only one notification is sent.
        if (!canChangeTo(getExportValue(index)))
        {
            return false;
        }
        clearValue(NotifyMode.kDoNotNotify);
        setSelectedIndex(index, NotifyMode.kDoNotNotify);
        notifyChanged();
        return true;
    }

    public boolean selectOptions(List<Integer> indices)
    {
        requireChoice();
        List<Integer> validIndices = new ArrayList<>();
        for (int index : indices)
        {
            // Drops negative, too-large and repeated indices. For example, [3, 1, 3, 9] with five
            // options keeps [3, 1], which the sort turns into [1, 3].
            if (index >= 0 && index < getOptionCount() && !validIndices.contains(index))
            {
                validIndices.add(index);
            }
        }
        Collections.sort(validIndices);
        // The lowest valid index supplies the value shown to the veto; an empty selection asks
        // with an empty value.
        Chars value = validIndices.isEmpty() ? Chars.EMPTY
                : getExportValue(validIndices.get(0));
        if (!canChangeTo(value))
        {
            return false;
        }
        clearValue(NotifyMode.kDoNotNotify);
        // Only a multi-select list box keeps every index. Combo boxes and single-select lists keep
        // just the lowest one, such as 1 from [1, 3].
        if (getType() == FieldType.LIST_BOX && multiSelect)
        {
            for (Integer integer : validIndices)
            {
                setSelectedIndex(integer, NotifyMode.kDoNotNotify);
            }
        }
        else if (!validIndices.isEmpty())
        {
            setSelectedIndex(validIndices.get(0), NotifyMode.kDoNotNotify);
        }
        notifyChanged();
        return true;
    }

    public boolean clearValue(NotifyMode notify)
    {
        if (notify == NotifyMode.kNotify)
        {
            Chars value = Chars.EMPTY;
            // The veto is shown the display text of the first selected option, or empty when none
            // is found.
            int index = getSelectedIndexAt(0);
            if (index >= 0)
            {
                value = getDisplayValue(index);
            }
            if (!canChangeTo(value))
            {
                return false;
            }
        }
        // Both keys are removed only from this dictionary, so a /V or /I inherited from a parent
        // still shows through the lookups afterward.
        fieldDict.remove(VALUE_KEY);
        fieldDict.remove(INDICES_KEY);
        if (notify == NotifyMode.kNotify)
        {
            notifyChanged();
        }
        return true;
    }

    public void setSelectedIndex(int index, NotifyMode notify)
    {
        requireChoice();
        if (index < 0 || index >= getOptionCount())
        {
            // Out-of-range requests return silently, which lets callers such as reset pass -1.
            return;
        }
        Chars value = getExportValue(index);
        if (notify == NotifyMode.kNotify && !canChangeTo(value))
        {
            return;
        }
        storeSelection(index, value);
        // Once a write makes /I and /V agree, isOptionSelected switches to reading /I; nothing
        // here switches it back.
        if (!indicesConsistent)
        {
            indicesConsistent = hasConsistentIndices();
        }
        if (notify == NotifyMode.kNotify)
        {
            notifyChanged();
        }
    }

    private void storeSelection(int index, Chars value)
    {
        // Combo boxes replace both /V and /I with the single choice.
        if (getType() != FieldType.LIST_BOX)
        {
            fieldDict.put(VALUE_KEY, new PdfHexString(value.view()));
            fieldDict.put(INDICES_KEY, indexArray(index));
            return;
        }
        // List boxes merge the index into /I, so a multi-select list accumulates choices until
        // clearValue removes /I.
        recordIndex(index);
        if (!multiSelect)
        {
            fieldDict.put(VALUE_KEY, new PdfHexString(value.view()));
            return;
        }
        PdfArray values = new PdfArray();
        // Rebuilds /V in option order from the new index plus every option that isOptionSelected
        // reports. For example, with options 0 and 2 selected, selecting 1 gives the export values
        // of 0, 1 and 2.
        for (int n = 0; n < getOptionCount(); ++n)
        {
            if (n == index || isOptionSelected(n))
            {
                values.add(new PdfHexString(getExportValue(n).view()));
            }
        }
        fieldDict.put(VALUE_KEY, values);
    }

    private void recordIndex(int index)
    {
        // Works on this dictionary's own /I and creates an empty one when it is absent.
        PdfArray indices = fieldDict.getArray(INDICES_KEY);
        if (indices == null)
        {
            indices = new PdfArray();
            fieldDict.put(INDICES_KEY, indices);
        }
        // Keeps /I ascending without duplicates. Inserting 2 into [1, 3] stops at 3 and gives [1,
        // 2, 3]; inserting 3 again returns unchanged.
        for (int n = 0; n < indices.size(); ++n)
        {
            int existing = indices.getInt(n);
            if (existing == index)
            {
                return;
            }
            if (existing > index)
            {
                indices.insert(n, new PdfNumber(index));
                return;
            }
        }
        // The index is larger than every entry, or the array was empty, so it goes at the end.
        indices.add(new PdfNumber(index));
    }

    private static PdfArray indexArray(int index)
    {
        PdfArray arr = new PdfArray();
        arr.add(new PdfNumber(index));
        return arr;
    }

    private boolean canChangeTo(Chars value)
    {
        switch (getType())
        {
            case COMBO_BOX:
                return form.canEditField(this, value);
            case LIST_BOX:
                return form.canFormatField(this, value);
            default:
                // Other field types have no veto and always pass.
                return true;
        }
    }

    private void notifyChanged()
    {
        switch (getType())
        {
            case COMBO_BOX:
                form.notifyFieldEdited(this);
                break;
            case LIST_BOX:
                form.notifyFieldFormatted(this);
                break;
            default:
                // other field types have no change notifications to send
                break;
        }
    }

    public void setChecked(int item, boolean checked)
    {
        FieldType type = getType();
        if (type == FieldType.CHECK_BOX || type == FieldType.RADIO_BUTTON)
        {
            CoreDocument doc = form.getDocument();
            for (int i = 0, end = getItemCount(); i < end; i++)
            {
                ButtonWidget widget = getItem(i);
                if (widget != null)
                {
                    // Every widget's appearance is refreshed through AcroFormAnnotations before
                    // the check state changes.
                    AcroFormAnnotations.refreshAppearance(doc, widget.getDictionary());
                }
            }
            // Unlike a direct call to applyCheck, this path always notifies.
            applyCheck(item, checked, NotifyMode.kNotify);
            return;
        }
        throw new IllegalStateException("checkControl applies to check boxes and radio buttons");
    }

    /**
     * Checks or unchecks the widget at the given index, updates the other
     * widgets and /V. Unchecking the widget that holds the current value sets
     * /V to Off.
     */
    public void applyCheck(int item, boolean isSelected, NotifyMode notify)
    {
        ButtonWidget ctrl = getItem(item);
        if (ctrl == null)
        {
            return;
        }
        // Unchecking a widget that is already off returns early with no notification; checking an
        // already-checked widget still runs the full update.
        if (!isSelected && ctrl.isChecked() == isSelected)
        {
            // already unchecked
            return;
        }
        Chars widgetOn = ctrl.getOnStateText();
        for (int i = 0, end = getItemCount(); i < end; i++)
        {
            ButtonWidget cur = getItem(i);
            // In unison mode, the widgets that share the clicked widget's on-state text and
            // on-state follow it. When checking, every other widget is turned off.
            if (radiosInUnison)
            {
                // For example, in unison mode with widgets A and B both exporting Yes and C
                // exporting No, checking A checks A and B and clears C, while unchecking A clears
                // A and B and leaves C alone.
                if (cur.getOnStateText().equals(widgetOn))
                {
                    if (cur.getOnState().equals(ctrl.getOnState()))
                    {
                        cur.setChecked(isSelected);
                    }
                    else if (isSelected)
                    {
                        cur.setChecked(false);
                    }
                }
                else if (isSelected)
                {
                    cur.setChecked(false);
                }
            }
            else
            {
                // Without unison, only the widget at the given index follows the request, and
                // checking it clears all the others, so at most one stays on.
                if (i == item)
                {
                    cur.setChecked(isSelected);
                }
                else if (isSelected)
                {
                    cur.setChecked(false);
                }
            }
        }
        PdfObject opts = findInheritedAttribute(OPTIONS_KEY);
        if (opts != null && opts.asArray() != null)
        {
            // When /Opt is present, /V becomes a name made from the widget's decimal index, such
            // as 2 for the third widget; unchecking leaves /V as it was.
            if (isSelected)
            {
                fieldDict.put(VALUE_KEY, new PdfName(PdfKey.of(Integer.toString(item))));
            }
        }
        else
        {
            // Without /Opt, /V holds the on-state text converted to a name.
            PdfKey onName = FilterChain.toName(widgetOn.view());
            if (isSelected)
            {
                fieldDict.put(VALUE_KEY, new PdfName(onName));
            }
            else
            {
                PdfKey oldOnName = PdfKey.EMPTY;
                PdfObject value = findValueAttr();
                if (value != null)
                {
                    oldOnName = value.getBytes();
                }
                // Unchecking resets /V to Off only when the inherited /V names this widget's on
                // state; a /V that points at another widget is kept.
                if (oldOnName.equals(onName))
                {
                    fieldDict.put(VALUE_KEY, new PdfName(PdfKey.of("Off")));
                }
            }
        }
        if (notify == NotifyMode.kNotify)
        {
            // Button changes report through the calculate notification, not the edit or format
            // one.
            form.notifyFieldCalculated(this);
        }
    }

    /**
     * Checks the first widget whose on state matches the value, unchecking the
     * widgets before it.
     */
    public boolean selectValue(Chars value, boolean isSet, NotifyMode notify)
    {
        for (int i = 0, end = getItemCount(); i < end; i++)
        {
            ButtonWidget ctrl = getItem(i);
            // The loop stops after the first match. With no match, every widget is visited and
            // unchecked; with a match, the check itself clears the others through applyCheck.
            boolean on = ctrl.getOnStateText().equals(value);
            if (!isSet)
            {
                // With isSet true no widget changes, because button defaults are read from each
                // widget's default state; only the notification below can run.
                applyCheck(indexOfItem(ctrl), on, NotifyMode.kDoNotNotify);
            }
            if (on)
            {
                break;
            }
        }
        if (notify == NotifyMode.kNotify)
        {
            form.notifyFieldCalculated(this);
        }
        return true;
    }

    public void reset()
    {
        switch (type)
        {
            case RADIO_BUTTON:
            case CHECK_BOX:
                for (int i = 0, end = getItemCount(); i < end; i++)
                {
                    // Each widget is driven to its default state; unchecking one that is already
                    // off is skipped by applyCheck's early return.
                    applyCheck(i, getItem(i).isDefaultChecked(), NotifyMode.kDoNotNotify);
                }
                // Sent whether or not any widget actually changed.
                form.notifyFieldCalculated(this);
                break;
            case COMBO_BOX:
            case LIST_BOX:
                // The current /V and /I are dropped first, and then the option named by /DV, if
                // any, is selected again.
                clearValue(NotifyMode.kDoNotNotify);
                Chars value = Chars.EMPTY;
                // getSelectedIndex matches /DV against the export values, so the index is the
                // default option or -1.
                int index = getSelectedIndex();
                if (index >= 0)
                {
                    value = getDisplayValue(index);
                }
                if (!canChangeTo(value))
                {
                    // A veto leaves the field cleared and sends no notification.
                    return;
                }
                // An index of -1 fails setSelectedIndex's range check and leaves the field empty.
                setSelectedIndex(index, NotifyMode.kDoNotNotify);
                notifyChanged();
                break;
            case RICH_TEXT:
            case TEXT:
            case PUSH_BUTTON:
            default:
                Chars defaultValue = Chars.EMPTY;
                Chars oldValue = Chars.EMPTY;
                PdfObject defaultAttr = findDefaultValueAttr();
                if (defaultAttr != null)
                {
                    defaultValue = defaultAttr.getRange();
                }
                PdfObject valueAttr = findValueAttr();
                if (valueAttr != null)
                {
                    oldValue = valueAttr.getRange();
                }
                boolean hadRichValue = findInheritedAttribute(RICH_VALUE_KEY) != null;
                // Nothing happens when /V already equals /DV and there is no /RV, so resetting an
                // unchanged field sends no notification.
                if (hadRichValue || !defaultValue.equals(oldValue))
                {
                    if (!form.canEditField(this, defaultValue))
                    {
                        return;
                    }
                    defaultAttr = findDefaultValueAttr();
                    if (defaultAttr != null)
                    {
                        PdfObject copy = defaultAttr.copy();
                        if (copy == null)
                        {
                            // A failed copy returns without writing and without notifying.
                            return;
                        }
                        fieldDict.put(VALUE_KEY, copy);
                        if (hadRichValue)
                        {
                            fieldDict.put(RICH_VALUE_KEY, defaultAttr.copy());
                        }
                    }
                    else
                    {
                        // With no /DV anywhere, /V and /RV are removed from this dictionary, so
                        // the field is empty unless a parent supplies /V.
                        fieldDict.remove(VALUE_KEY);
                        fieldDict.remove(RICH_VALUE_KEY);
                    }
                    form.notifyFieldEdited(this);
                }
                break;
        }
    }

    public int getMaxLen()
    {
        PdfObject maxLenAttr = findInheritedAttribute(MAX_LEN_KEY);
        if (maxLenAttr != null)
        {
            // An inherited /MaxLen wins over any value in the widget dictionaries.
            return maxLenAttr.getInt();
        }
        // fall back to a value in the widgets' own dictionaries
        for (ButtonWidget widget : getItems())
        {
            if (widget == null)
            {
                continue;
            }
            // The first widget whose own dictionary has /MaxLen decides; the result is 0 when
            // neither the field chain nor any widget carries one.
            PdfDictionary widgetDict = widget.getDictionary();
            if (widgetDict.hasKey(MAX_LEN_KEY))
            {
                return widgetDict.getInt(MAX_LEN_KEY);
            }
        }
        return 0;
    }

    public boolean hasOptions()
    {
        switch (type)
        {
            case CHECK_BOX:
            case RADIO_BUTTON:
            // Buttons count as having options, so the option lookups also work on them and return
            // what /Opt holds.
            case COMBO_BOX:
            case LIST_BOX:
                return true;
            default:
                return false;
        }
    }

    public int getOptionCount()
    {
        requireOptions();
        PdfObject opts = findInheritedAttribute(OPTIONS_KEY);
        PdfArray list = opts != null ? opts.asArray() : null;
        // A missing or non-array /Opt gives 0 options.
        return list != null ? list.size() : 0;
    }

    public Chars getDisplayValue(int index)
    {
        return getOptionValue(index, 1);
    }

    public Chars getExportValue(int index)
    {
        return getOptionValue(index, 0);
    }

    private Chars getOptionValue(int index, int sub)
    {
        requireOptions();
        PdfObject opts = findInheritedAttribute(OPTIONS_KEY);
        PdfArray list = opts != null ? opts.asArray() : null;
        if (list == null)
        {
            return Chars.EMPTY;
        }
        PdfObject entry = list.get(index);
        if (entry == null)
        {
            return Chars.EMPTY;
        }
        // A plain string entry serves as both export and display value, while a pair is split by
        // sub. For example, (Red) gives Red both ways, and [(R) (Red)] gives R for export and Red
        // for display.
        PdfArray pair = entry.asArray();
        if (pair != null)
        {
            entry = pair.get(sub);
        }
        if (entry == null)
        {
            return Chars.EMPTY;
        }
        // An entry that is not a hex string reads as empty.
        return entry.isHexString() ? entry.getRange() : Chars.EMPTY;
    }

    public int indexOfOption(Chars value)
    {
        // A linear scan in which the first matching export value wins, so duplicate export values
        // resolve to the lowest index.
        for (int i = 0; i < getOptionCount(); i++)
        {
            if (getExportValue(i).equals(value))
            {
                return i;
            }
        }
        return -1;
    }

    public int getSelectionCount()
    {
        PdfObject selection = findSelectionAttr();
        if (selection == null)
        {
            return 0;
        }
        if (selection.isHexString() || selection.isNumber())
        {
            // A single string or number counts as one selection unless its bytes are empty.
            return selection.getBytes().isEmpty() ? 0 : 1;
        }
        PdfArray list = selection.asArray();
        return list != null ? list.size() : 0;
    }

    public int getSelectedIndexAt(int which)
    {
        PdfObject selection = findSelectionAttr();
        if (selection == null)
        {
            return -1;
        }
        if (selection.isNumber())
        {
            // A number is taken as the index itself, whatever which is.
            return selection.getInt();
        }
        Chars selectedValue;
        if (selection.isHexString())
        {
            if (which != 0)
            {
                return -1;
            }
            selectedValue = selection.getRange();
        }
        else
        {
            PdfArray list = selection.asArray();
            if (list == null || which < 0)
            {
                return -1;
            }
            PdfObject entry = list.get(which);
            selectedValue = entry != null ? entry.getRange() : Chars.EMPTY;
        }
        // The stored index at the same position is tried first and kept only if its export value
        // matches; otherwise the first option with that value is returned. For example, /V (B)
        // with options A, B, B and /I [2] gives 2, while /I [0] falls back to 1.
        if (which < getIndexCount())
        {
            int index = getIndexAt(which);
            if (getExportValue(index).equals(selectedValue))
            {
                return index;
            }
        }
        for (int i = 0; i < getOptionCount(); i++)
        {
            if (selectedValue.equals(getExportValue(i)))
            {
                return i;
            }
        }
        return -1;
    }

    public boolean isOptionSelected(int index)
    {
        requireChoice();
        if (index < 0 || index >= getOptionCount())
        {
            return false;
        }
        // Reads /I when it agrees with /V; otherwise compares the option's export value against
        // /V.
        return indicesConsistent ? isIndexSelected(index) : isOnValue(getExportValue(index));
    }

    public int getSelectedIndex()
    {
        requireChoice();
        // Reads /DV rather than /V, so the result is the default option; reset relies on this.
        PdfObject defaultAttribute = findDefaultValueAttr();
        if (defaultAttribute == null)
        {
            return -1;
        }
        Chars selectedValue = defaultAttribute.getRange();
        if (selectedValue.isEmpty())
        {
            return -1;
        }
        for (int i = 0; i < getOptionCount(); i++)
        {
            if (selectedValue.equals(getExportValue(i)))
            {
                return i;
            }
        }
        return -1;
    }

    public int getTopIndex()
    {
        PdfObject topIndexAttr = findInheritedAttribute(TOP_INDEX_KEY);
        // A missing /TI, here or in any ancestor, gives 0.
        return topIndexAttr != null ? topIndexAttr.getInt() : 0;
    }

    public int getIndexCount()
    {
        PdfObject indices = findIndicesAttr();
        PdfArray array = indices != null ? indices.asArray() : null;
        return array != null ? array.size() : 0;
    }

    public int getIndexAt(int index)
    {
        if (index < 0)
        {
            // A negative position returns 0, while a position past the end or a missing /I returns
            // -1.
            return 0;
        }
        PdfObject indices = findIndicesAttr();
        PdfArray array = indices != null ? indices.asArray() : null;
        if (array == null)
        {
            return -1;
        }
        return index < array.size() ? array.getInt(index) : -1;
    }

    public boolean isOnValue(Chars widgetOn)
    {
        PdfObject value = findValueAttr();
        if (value == null)
        {
            return false;
        }
        PdfArray array = value.asArray();
        if (array != null)
        {
            // Any hex string inside an array /V matches; otherwise a single hex-string /V is
            // compared directly.
            for (int i = 0; i < array.size(); i++)
            {
                PdfObject item = array.itemAt(i);
                if (item != null && item.isHexString() && item.getRange().equals(widgetOn))
                {
                    return true;
                }
            }
        }
        return value.isHexString() && value.getRange().equals(widgetOn);
    }

    /**
     * Whether every index in /I names an option whose export value is in /V,
     * one to one.
     */
    public boolean hasConsistentIndices()
    {
        requireChoice();
        PdfObject indices = findIndicesAttr();
        if (indices == null)
        {
            // A missing /I is never consistent, so isOptionSelected then compares against /V.
            return false;
        }
        PdfObject value = findValueAttr();
        if (value == null)
        {
            // An /I with no /V anywhere counts as consistent.
            return true;
        }
        PdfArray indicesArray = indices.asArray();
        int indexCount;
        if (indicesArray != null)
        {
            indexCount = indicesArray.size();
        }
        else if (indices.isNumber())
        {
            indexCount = 1;
        }
        else
        {
            return false;
        }
        // Counts how many times each export value appears in /V, so duplicate values must be
        // matched by the same number of indices.
        Map<Chars, Integer> occurrences = new HashMap<>();
        PdfArray valueArray = value.asArray();
        if (valueArray != null)
        {
            if (valueArray.size() != indexCount)
            {
                // Each index must pair with exactly one value, so arrays of different lengths fail
                // at once.
                return false;
            }
            for (int i = 0; i < valueArray.size(); ++i)
            {
                PdfObject item = valueArray.itemAt(i);
                if (item != null && item.isHexString())
                {
                    occurrences.merge(item.getRange(), 1, Integer::sum);
                }
            }
        }
        else
        {
            // A /V that is neither an array nor a hex string leaves the map empty, so a non-empty
            // /I then fails to match and the result is false.
            if (value.isHexString())
            {
                if (indexCount != 1)
                {
                    return false;
                }
                occurrences.merge(value.getRange(), 1, Integer::sum);
            }
        }
        int optionCount = getOptionCount();
        if (indicesArray != null)
        {
            // Each index uses up one occurrence of its option's export value. With options A and B
            // and /V [(A) (B)], /I [0 1] empties the map and returns true, while /I [0 0] fails on
            // the second 0.
            for (int i = 0; i < indicesArray.size(); i++)
            {
                PdfObject item = indicesArray.itemAt(i);
                if (item == null || !item.isNumber())
                {
                    return false;
                }
                int index = item.getInt();
                if (index < 0 || index >= optionCount)
                {
                    return false;
                }
                Chars opValue = getExportValue(index);
                Integer count = occurrences.get(opValue);
                if (count == null)
                {
                    return false;
                }
                if (count == 1)
                {
                    occurrences.remove(opValue);
                }
                else
                {
                    occurrences.put(opValue, count - 1);
                }
            }
            return occurrences.isEmpty();
        }
        // A single numeric /I only needs its option's export value to appear somewhere in /V.
        int index = indices.getInt();
        if (index < 0 || index >= optionCount)
        {
            return false;
        }
        return occurrences.containsKey(getExportValue(index));
    }

    public boolean isIndexSelected(int index)
    {
        PdfObject indices = findIndicesAttr();
        if (indices == null)
        {
            return false;
        }
        PdfArray array = indices.asArray();
        if (array != null)
        {
            for (int i = 0; i < array.size(); ++i)
            {
                PdfObject item = array.itemAt(i);
                if (item != null && item.isNumber() && item.getInt() == index)
                {
                    return true;
                }
            }
        }
        // A bare number in /I is also accepted as a one-entry selection.
        return indices.isNumber() && indices.getInt() == index;
    }

    // -------------------------------------------------------------
    // Lookups
    // -------------------------------------------------------------

    public Chars findValue(boolean useDefault)
    {
        Chars widgetOn = offValue;
        for (int i = 0, end = getItemCount(); i < end; ++i)
        {
            ButtonWidget widget = getItem(i);
            // The first widget in the form's order that is checked, or default-checked when
            // useDefault is true, supplies the value.
            if (useDefault ? widget.isDefaultChecked() : widget.isChecked())
            {
                widgetOn = widget.getOnStateText();
                break;
            }
        }
        return widgetOn;
    }

    private void requireOptions()
    {
        if (!hasOptions())
        {
            // Thrown for text, rich text, file, signature, push-button and unknown fields.
            throw new IllegalStateException("field has no /Opt");
        }
    }

    private void requireChoice()
    {
        if (type != FieldType.COMBO_BOX && type != FieldType.LIST_BOX)
        {
            // Check boxes and radio buttons are rejected here even though requireOptions accepts
            // them.
            throw new IllegalStateException("not a combo or list field");
        }
    }

    /**
     * @return the /DV attribute, hex string or a stream (walks hierarchy)
     */
    private PdfObject findDefaultValueAttr()
    {
        return findInheritedAttribute(DEFAULT_VALUE_KEY);
    }

    /**
     * @return the /V attribute, hex string or a stream (walks hierarchy)
     */
    private PdfObject findValueAttr()
    {
        return findInheritedAttribute(VALUE_KEY);
    }

    /**
     * @return the /I attribute (walks hierarchy)
     */
    private PdfObject findIndicesAttr()
    {
        // Because of this guard, getIndexCount, getIndexAt, isIndexSelected and getSelectionCount
        // throw for any field that is not a choice field.
        requireChoice();
        return findInheritedAttribute(INDICES_KEY);
    }

    /**
     * @return the /V attribute, or the /I attribute if there is no /V
     */
    private PdfObject findSelectionAttr()
    {
        requireChoice();
        PdfObject value = findValueAttr();
        if (value != null)
        {
            // /V wins when present, so /I is consulted only when /V is absent everywhere up the
            // chain.
            return value;
        }
        return findIndicesAttr();
    }

    private List<ButtonWidget> getItems()
    {
        // The form owns the widget list, and this class never caches it.
        return form.getWidgets(this);
    }

    // -------------------------------------------------------------
    // Static helpers
    // -------------------------------------------------------------

    /**
     * Looks up the attribute in the dictionary, walking up /Parent links at
     * most 32 levels deep.
     */
    public static PdfObject findAttribute(PdfDictionary dict, PdfKey attr)
    {
        return findAttributeDepth(dict, attr, 0);
    }

    private static PdfObject findAttributeDepth(PdfDictionary dict, PdfKey attr, int depth)
    {
        if (dict == null || depth > 32)
        {
            return null;
        }
        PdfObject value = dict.getDirectValue(attr);
        // A value found here stops the walk; otherwise the lookup repeats on the /Parent
        // dictionary one level deeper.
        if (value != null)
        {
            return value;
        }
        // A missing /Parent ends the walk with null on the next call, and the depth limit of 32
        // ends a /Parent chain that loops.
        return findAttributeDepth(dict.getDictionary(PARENT_KEY), attr, depth + 1);
    }

    /**
     * The full name, concatenated from the /T of parents with the . separator.
     */
    public static Chars buildFullName(PdfDictionary field)
    {
        Chars full = Chars.EMPTY;
        // Records the visited dictionaries so that a /Parent cycle ends the walk; this relies on
        // the equality and hashing of PdfDictionary.
        Set<PdfDictionary> seen = new HashSet<>();
        PdfDictionary parent = field;
        while (parent != null)
        {
            seen.add(parent);
            Chars part = parent.getString(PARTIAL_NAME_KEY);
            // Dictionaries without /T add no segment, so no empty segments or doubled dots appear.
            if (!part.isEmpty())
            {
                if (full.isEmpty())
                {
                    full = part;
                }
                else
                {
                    // Each ancestor's name is put in front. For example, a field city under
                    // address under form gives city, then address.city, then form.address.city.
                    WideStringBuilder str = new WideStringBuilder();
                    str.appendString(part);
                    str.append('.');
                    str.appendString(full);
                    full = str.toText();
                }
            }
            parent = parent.getDictionary(PARENT_KEY);
            // The check runs after moving up, so a cycle back to any visited dictionary, including
            // the field itself, stops before that dictionary is named twice.
            if (seen.contains(parent))
            {
                break;
            }
        }
        return full;
    }
}
