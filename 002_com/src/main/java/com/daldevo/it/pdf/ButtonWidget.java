/*
 * Wraps one widget dictionary of a form field, together with that field and its form, and reads
 * button state, appearance characteristics and text settings from it. Settings such as the default
 * appearance and quadding are looked up on the widget first, then through the field's attribute
 * lookup, then from the form's own default. Checked state compares the widget's AS name with the
 * on name found among its normal appearance streams. Each state reader throws
 * IllegalStateException unless the field is a check box or a radio button.
 */
package com.daldevo.it.pdf;

public final class ButtonWidget {
    /**
     * The constant order must match HIGHLIGHT_CODES, because getHighlightMode maps a code's index
     * straight to values()[index].
     */
    public static enum HighlightMode {
        NONE,
        INVERT,
        OUTLINE,
        PUSH,
        TOGGLE;

    };
    /**
     * One code per HighlightMode constant, in the same order; for example 'O' sits at index 2,
     * which gives OUTLINE.
     */
    private static final char[] HIGHLIGHT_CODES = new char[]{'N', 'I', 'O', 'P', 'T'};
    private static final PdfKey rectKey = PdfKey.of("Rect");
    private static final PdfKey appearanceKey = PdfKey.of("AP");
    private static final PdfKey normalAppearanceKey = PdfKey.of("N");
    private static final PdfKey appearanceStateKey = PdfKey.of("AS");
    private static final PdfKey highlightKey = PdfKey.of("H");
    private static final PdfKey mkKey = PdfKey.of("MK");
    private static final PdfKey defaultValueKey = PdfKey.of("DV");
    private static final PdfKey optKey = PdfKey.of("Opt");
    private static final PdfKey offValue = PdfKey.of("Off");
    private static final PdfKey yesValue = PdfKey.of("Yes");
    private static final PdfKey invertModeValue = PdfKey.of("I");
    private static final PdfKey captionKey = PdfKey.of("CA");
    private static final PdfKey rolloverCaptionKey = PdfKey.of("RC");
    private static final PdfKey alternateCaptionKey = PdfKey.of("AC");
    private static final PdfKey borderColorKey = PdfKey.of("BC");
    private static final PdfKey backgroundColorKey = PdfKey.of("BG");
    private static final PdfKey defaultResourcesKey = PdfKey.of("DR");
    private static final PdfKey fontKey = PdfKey.of("Font");
    private static final PdfKey pageKey = PdfKey.of("P");
    private static final PdfKey resourcesKey = PdfKey.of("Resources");
    private final FormField field;
    private final PdfDictionary dictionary;
    private final AcroForm form;

    ButtonWidget(FormField field, PdfDictionary dictionary, AcroForm form) {
        this.field = field;
        this.dictionary = dictionary;
        this.form = form;
    }

    public FormField.FieldType getFieldType() {
        return this.field.getType();
    }

    public FormField getField() {
        return this.field;
    }

    public PdfDictionary getDictionary() {
        return this.dictionary;
    }

    public FloatRect2 getRect() {
        return this.dictionary.getRectangle(rectKey);
    }

    /**
     * Returns the first key of the AP/N subdictionary that is not Off, in the order keys() yields
     * them; it returns the empty key when AP or N is missing or N holds only Off.
     */
    public PdfKey getOnState() {
        checkButtonType();
        PdfDictionary appearances = this.dictionary.getDictionary(appearanceKey);
        if (appearances == null) {
            return PdfKey.EMPTY;
        }
        PdfDictionary normal = appearances.getDictionary(normalAppearanceKey);
        if (normal == null) {
            return PdfKey.EMPTY;
        }
        for (PdfKey state : normal.keys()) {
            if (!offValue.equals(state)) {
                return state;
            }
        }
        return PdfKey.EMPTY;
    }

    /**
     * With an Opt array on the field, the name becomes this widget's position among the field's
     * items, as given by indexOfItem, instead of the appearance key; an empty result falls back to
     * Yes.
     */
    public PdfKey getOnStateName() {
        checkButtonType();
        PdfKey name = getOnState();
        if (arrayOrNull(this.field.findAttribute(optKey)) != null) {
            name = PdfKey.of(this.field.indexOfItem(this));
        }
        if (name.isEmpty()) {
            name = yesValue;
        }
        return name;
    }

    /**
     * Like getOnStateName, but with an Opt array the name is the entry at this widget's item
     * index, and the result is decoded as PDF text.
     */
    public Chars getOnStateText() {
        checkButtonType();
        PdfKey name = getOnState();
        PdfArray labels = arrayOrNull(this.field.findAttribute(optKey));
        if (labels != null) {
            name = labels.getNameAt(this.field.indexOfItem(this));
        }
        if (name.isEmpty()) {
            name = yesValue;
        }
        return FilterChain.decodeText(name.asSpan());
    }

    public boolean isChecked() {
        checkButtonType();
        PdfKey onState = getOnState();
        return this.dictionary.getName(appearanceStateKey).equals(onState);
    }

    /**
     * A missing AS counts as Off, and nothing is written when the state would not change, so
     * unchecking a widget that has no AS leaves it without one.
     */
    public void setChecked(boolean checked) {
        PdfKey currentState = this.dictionary.getNameOr(appearanceStateKey, offValue);
        PdfKey nextState = checked ? getOnState() : offValue;
        if (currentState.equals(nextState)) {
            return;
        }
        this.dictionary.put(appearanceStateKey, new PdfName(nextState));
    }

    /**
     * Compares the raw bytes of the field's DV value, found through the field's attribute lookup,
     * with this widget's on state; no DV means not checked by default.
     */
    public boolean isDefaultChecked() {
        checkButtonType();
        PdfObject defaultValue = this.field.findAttribute(defaultValueKey);
        if (defaultValue == null) {
            return false;
        }
        return defaultValue.getBytes().equals(getOnState());
    }

    /**
     * A missing H reads as I, and any value that is not one of the single-letter codes also yields
     * INVERT; for example P matches index 3 and returns PUSH.
     */
    public HighlightMode getHighlightMode() {
        PdfKey value = this.dictionary.getNameOr(highlightKey, invertModeValue);
        for (int i = 0; i < HIGHLIGHT_CODES.length; i++) {
            if (value.length() == 1 && value.unsignedByteAt(0) == HIGHLIGHT_CODES[i]) {
                return HighlightMode.values()[i];
            }
        }
        return HighlightMode.INVERT;
    }

    /**
     * Builds a new wrapper on each call around whatever getDictionary returns for MK; the getters
     * below all read through it.
     */
    public AppearanceCharacteristics getMkDictionary() {
        return new AppearanceCharacteristics(this.dictionary.getDictionary(mkKey));
    }

    public int getRotation() {
        return getMkDictionary().getRotation();
    }

    public DeviceColor.ColorSpaceValue getMkColorAndSpace(PdfKey key) {
        return getMkDictionary().getColorAndSpace(key);
    }

    public float getMkNumber(int index, PdfKey key) {
        return getMkDictionary().getNumber(index, key);
    }

    public DeviceColor getMkColor(PdfKey key) {
        return getMkDictionary().getColor(key);
    }

    public DeviceColor getBorderColor() {
        return getMkColor(borderColorKey);
    }

    public DeviceColor getBackgroundColor() {
        return getMkColor(backgroundColorKey);
    }

    public Chars getMkText(PdfKey key) {
        return getMkDictionary().getString(key);
    }

    public Chars getCaption() {
        return getMkText(captionKey);
    }

    public Chars getRolloverCaption() {
        return getMkText(rolloverCaptionKey);
    }

    public Chars getAlternateCaption() {
        return getMkText(alternateCaptionKey);
    }

    public Chars getFontName() {
        PdfFontBase font = getFont();
        if (font == null) {
            return null;
        }
        return Chars.fromAnsi(font.getBaseFontName().toBytes());
    }

    /**
     * Tries in turn the DR font resources found from the widget, the form's own font lookup, and
     * the Font resources of the page named by P; it returns null when the default appearance names
     * no font or no stage finds it.
     */
    public PdfFontBase getFont() {
        DefaultAppearance.FontAndSize parsed = getDefaultAppearance().parseFont();
        if (parsed == null || parsed.getFontName().isEmpty()) {
            return null;
        }
        PdfKey fontName = parsed.getFontName();
        // DR is looked up through FormField.findAttribute on the widget dictionary and is ignored
        // unless it is a dictionary.
        PdfObject resourcesObject = FormField.findAttribute(this.dictionary, defaultResourcesKey);
        PdfDictionary resources = resourcesObject instanceof PdfDictionary ? (PdfDictionary)resourcesObject : null;
        if (resources != null) {
            PdfDictionary fonts = resources.getDictionary(fontKey);
            if (ActionUtil.isFontDictionary(fonts)) {
                PdfDictionary fontDictionary = fonts.getDictionary(fontName);
                if (fontDictionary != null) {
                    PdfFontBase font = this.form.loadFont(fontDictionary);
                    if (font != null) {
                        return font;
                    }
                }
            }
        }

        // A DR font that is present but fails to load falls through to this lookup instead of
        // ending the search.
        PdfFontBase font = this.form.getFont(fontName);
        if (font != null) {
            return font;
        }
        
        PdfDictionary pageDict = this.dictionary.getDictionary(pageKey);
        PdfObject pageResourcesObject = pageDict != null ? FormField.findAttribute(pageDict, resourcesKey) : null;
        PdfDictionary pageResources = pageResourcesObject instanceof PdfDictionary ? (PdfDictionary)pageResourcesObject : null;
        if (pageResources == null) {
            return null;
        }
        PdfDictionary pageFonts = pageResources.getDictionary(fontKey);
        if (!ActionUtil.isFontDictionary(pageFonts)) {
            return null;
        }
        PdfDictionary pageFontDictionary = pageFonts.getDictionary(fontName);
        if (pageFontDictionary == null) {
            return null;
        }
        return this.form.loadFont(pageFontDictionary);
    }

    public IconFit getIconFit() {
        return getMkDictionary().getIconFit();
    }

    public AppearanceCharacteristics.CaptionPosition getIconPlacement() {
        return getMkDictionary().getCaptionPosition();
    }

    /**
     * The widget's DA comes first, then the field's DA found by its attribute lookup, then the
     * form's default appearance.
     */
    public DefaultAppearance getDefaultAppearance() {
        if (this.dictionary.hasKey(FormField.DEFAULT_APPEARANCE_KEY)) {
            return new DefaultAppearance(this.dictionary.getName(FormField.DEFAULT_APPEARANCE_KEY));
        }
        PdfObject defaultAppearance = this.field.findAttribute(FormField.DEFAULT_APPEARANCE_KEY);
        if (defaultAppearance != null) {
            return new DefaultAppearance(defaultAppearance.getBytes());
        }
        return this.form.getDefaultAppearance();
    }

    /** The font size of the default appearance; 0, which means automatic size, when it sets none. */
    public float getFontSizeOrDefault() {
        return getDefaultAppearance().getFontSize();
    }

    /**
     * Uses the same widget, field, form precedence as getDefaultAppearance; a widget Q that is
     * present is read with 0 as the fallback value.
     */
    public int getQuadding() {
        if (this.dictionary.hasKey(FormField.QUADDING_KEY)) {
            return this.dictionary.getIntOr(FormField.QUADDING_KEY, 0);
        }
        PdfObject quadding = this.field.findAttribute(FormField.QUADDING_KEY);
        if (quadding != null) {
            return quadding.getInt();
        }
        return this.form.getQuadding();
    }

    private void checkButtonType() {
        FormField.FieldType type = getFieldType();
        if (type != FormField.FieldType.CHECK_BOX && type != FormField.FieldType.RADIO_BUTTON) {
            throw new IllegalStateException("not a check box or radio button");
        }
    }

    /**
     * getOnStateName and getOnStateText take a non-null result as the sign that the field has an
     * Opt array.
     */
    private static PdfArray arrayOrNull(PdfObject value) {
        return value != null ? value.asArray() : null;
    }
}
