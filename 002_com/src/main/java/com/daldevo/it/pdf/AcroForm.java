/*
 * Builds an index of a document's interactive form from the AcroForm entry of its catalog, and
 * serves fields by full name, widgets by dictionary, the calculation order, the default appearance
 * and fonts. The constructor walks the Fields tree through collectWidgets, which recurses down to
 * terminal nodes and hands them to registerWidget. registerWidget creates one FormField per full
 * name in fieldRegistry and one ButtonWidget per widget dictionary in the two identity maps, and
 * loadWidgets sends a page's widget annotations down the same path. FDF import and export, reset
 * and the required-field check all walk fieldRegistry.all(). Edit, format, calculate and reset
 * events go through one optional FormListener, and static helpers create an AcroForm with a
 * Helvetica default appearance and pick unused font resource names.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class AcroForm {
  private static final PdfKey calculationOrderKey = PdfKey.of("CO");
  private static final PdfKey acroFormKey = PdfKey.of("AcroForm");
  private static final PdfKey defaultResourcesKey = PdfKey.of("DR");
  private static final PdfKey fontKey = PdfKey.of("Font");
  private static final PdfKey typeKey = PdfKey.of("Type");
  private static final PdfKey defaultAppearanceKey = PdfKey.of("DA");
  private static final PdfKey fieldsKey = PdfKey.of("Fields");
  private static final PdfKey quadKey = PdfKey.of("Q");
  private static final PdfKey subtypeKey = PdfKey.of("Subtype");
  private static final PdfKey widgetValue = PdfKey.of("Widget");
  private static final PdfKey parentKey = PdfKey.of("Parent");
  private static final PdfKey filespecValue = PdfKey.of("Filespec");
  private static final PdfKey fileKey = PdfKey.of("F");
  private static final PdfKey unicodeFileKey = PdfKey.of("UF");
  private static final PdfKey optKey = PdfKey.of("Opt");
  private static final PdfKey offValue = PdfKey.of("Off");
  private static final PdfKey helveticaName = PdfKey.of("Helvetica");

  /**
   * May be null, in which case the constructor leaves the form empty.
   */
  private final CoreDocument document;
  private final FieldRegistry fieldRegistry = new FieldRegistry();
  /**
   * Stays null when the document, its catalog or the catalog's AcroForm entry is missing; its
   * readers then fall back to 0, -1, null or an empty value.
   */
  private PdfDictionary acroFormDict;
  /**
   * Keyed by object identity, not by dictionary contents, so getOrCreateWidget reuses a
   * ButtonWidget only for the very same PdfDictionary instance.
   */
  private final Map<PdfDictionary, ButtonWidget> widgetByDict = new IdentityHashMap<>();
  /**
   * Widgets of each field in registration order; holds the same ButtonWidget instances as
   * widgetByDict.
   */
  private final Map<FormField, List<ButtonWidget>> widgetsByField = new IdentityHashMap<>();
  /**
   * Set by setListener; while null, the can methods allow everything and the notify methods do
   * nothing.
   */
  private FormListener listener;

  /** Listener for form field events (edit, format, calculate, reset). */
  public interface FormListener {
    /** Return false to reject the new value. */
    boolean canEditField(FormField field, Chars newValue);

    void onFieldEdited(FormField field);

    /** Return false to reject the formatted value. */
    boolean canFormatField(FormField field, Chars formattedValue);

    void onFieldFormatted(FormField field);

    void onFieldCalculated(FormField field);

    /** Called after fields are reset. */
    void onFieldsReset(AcroForm canvas);
  }

  /**
   * Stops early when there is no catalog, no AcroForm dictionary or no Fields array; only in the
   * first two cases does acroFormDict stay null.
   */
  public AcroForm(CoreDocument document) {
    this.document = document;
    PdfDictionary root = (document != null) ? document.getRootDictionary() : null;
    if (root == null) {
            return;
        }
    acroFormDict = root.getDictionary(acroFormKey);
    if (acroFormDict == null) {
      return;
    }
    PdfArray fields = acroFormDict.getArray(fieldsKey);
    if (fields == null) {
            return;
        }
    // Each top-level entry starts at depth 0, and collectWidgets ignores null entries.
    for (int i = 0; i < fields.size(); i++) {
      collectWidgets(fields.getDictionary(i), 0);
    }
  }

  public CoreDocument getDocument() {
    return document;
  }

  /**
   * An empty name counts every registered field; otherwise only the group registered under that
   * name is counted, and an unknown name gives 0.
   */
  public int getFieldCount(Chars name) {
    if (name.isEmpty()) {
      return fieldRegistry.all().size();
    }
    FieldRegistry.FieldGroup group = fieldRegistry.group(name);
    return group != null ? group.size() : 0;
}

  /**
   * Uses the same name rule as getFieldCount, so indices 0 to getFieldCount(name)-1 with the same
   * name cover that set; an unknown group gives null.
   */
  public FormField getFieldAt(int index, Chars name) {
    if (name.isEmpty()) {
      return fieldRegistry.all().get(index);
    }
    FieldRegistry.FieldGroup group = fieldRegistry.group(name);
    return group != null ? group.get(index) : null;
  }

  /** Gets the FormField associated with a dictionary. */
  public FormField getFieldFor(PdfDictionary dict) {
    if (dict == null) {
      return null;
}
    // Looks the field up by the full name built from the dictionary, so any dictionary with that
    // full name maps to the same FormField.
    return fieldRegistry.find(FormField.buildFullName(dict));
}

  public ButtonWidget getWidget(PdfDictionary dict) {
    return widgetByDict.get(dict);
}

  /**
   * Counts the entries of the AcroForm CO array, giving 0 when there is no form or no CO.
   */
  public int getCalculationOrderCount() {
    if (acroFormDict == null) {
      return 0;
    }
    PdfArray order = acroFormDict.getArray(calculationOrderKey);
    return order != null ? order.size() : 0;
  }

  public FormField getCalculationOrderField(int index) {
    if (acroFormDict == null || index < 0) {
      return null;
    }
    PdfArray order = acroFormDict.getArray(calculationOrderKey);
    if (order == null) {
            return null;
        }
    // An entry that is not a dictionary, or that names no registered field, gives null.
    PdfObject item = order.getObject(index);
    PdfDictionary dict = item != null ? item.asDictionary() : null;
    return dict != null ? getFieldFor(dict) : null;
  }

  public int indexOfCalculationOrder(FormField field) {
    if (acroFormDict == null) {
      return -1;
    }
    PdfArray order = acroFormDict.getArray(calculationOrderKey);
    if (order == null) {
      return -1;
    }
    // Position of the field's own dictionary in CO as PdfArray.indexOf reports it; -1 also when
    // there is no form or no CO.
    return order.indexOf(field.getFieldDict());
  }

  /**
   * With includeOnly true only the listed fields are reset; with false every field not in the list
   * is reset, matched by identity through containsField. Example: fields [a] with includeOnly
   * false resets every field except a.
   */
  public void resetFields(List<FormField> fields, boolean includeOnly) {
    FieldRegistry.FieldGroup all = fieldRegistry.all();
    int count = all.size();
    for (int i = 0; i < count; i++) {
      FormField field = all.get(i);
      if (field == null) {
            continue;
        }
      boolean listed = containsField(fields, field);
      if (includeOnly != listed) {
            continue;
        }
      field.reset();
    }
    // The listener hears once, after the loop, even when no field was reset.
    if (listener != null) {
            listener.onFieldsReset(this);
        }
    }

  /** Resets all fields. */
  public void resetAllFields() {
    // An empty list with includeOnly false matches every field.
    resetFields(List.of(), false);
  }

  public void setListener(FormListener l) {
    this.listener = l;
  }

  /**
   * Without a listener every edit is allowed; the same rule holds for canFormatField.
   */
  public boolean canEditField(FormField field, Chars newValue) {
    return listener == null || listener.canEditField(field, newValue);
}

  public void notifyFieldEdited(FormField field) {
    if (listener != null) {
            listener.onFieldEdited(field);
        }
    }

  public boolean canFormatField(FormField field, Chars formattedValue) {
    return listener == null || listener.canFormatField(field, formattedValue);
}

  public void notifyFieldFormatted(FormField field) {
    if (listener != null) {
            listener.onFieldFormatted(field);
        }
    }

  /** Notifies the listener that a field was calculated. */
  public void notifyFieldCalculated(FormField field) {
    if (listener != null) {
            listener.onFieldCalculated(field);
        }
    }

  /** Returns the default appearance string from the AcroForm DA entry. */
  public DefaultAppearance getDefaultAppearance() {
    // With no form the appearance is built from PdfKey.EMPTY.
    return new DefaultAppearance(
        acroFormDict != null ? acroFormDict.getName(defaultAppearanceKey) : PdfKey.EMPTY);
  }

  /** Returns the quadding (justification) from the AcroForm dictionary. */
  public int getQuadding() {
    // 0 when there is no form or no Q entry.
    return acroFormDict != null ? acroFormDict.getIntOr(quadKey, 0) : 0;
  }

  List<ButtonWidget> getWidgets(FormField field) {
    // A field with no registered widget gets an empty immutable list.
    return widgetsByField.getOrDefault(field, List.of());
  }

  /** Loads form widgets for a specific page. */
  public void loadWidgets(CorePage page) {
    // Only annotations whose Subtype is Widget are passed on; registerWidget finds existing fields
    // by full name and getOrCreateWidget finds existing widgets by dictionary identity, so
    // repeated calls reuse them.
    PdfArray annots = page.getAnnotations();
    if (annots == null) {
            return;
        }
    for (int i = 0; i < annots.size(); i++) {
      PdfDictionary dict = annots.getDictionary(i);
      if (dict == null) {
            continue;
        }
      if (!widgetValue.equals(dict.getNameObject(subtypeKey))) {
            continue;
        }
      collectWidgets(dict, 0);
    }
}

  /**
   * Matches each FDF field by its T string through fieldRegistry.find and counts the fields given
   * a value; entries with no T, no V or no matching field are skipped.
   */
  public int importFdf(FdfData fdf) {
    if (fdf == null) {
        return 0;
    }
    PdfDictionary dict = fdf.getDict();
    PdfArray fieldList = dict != null ? dict.getArray(fieldsKey) : null;
    if (fieldList == null) {
      return 0;
    }
    int filled = 0;
    for (int i = 0; i < fieldList.size(); i++) {
      PdfDictionary fieldDict = fieldList.getDictionary(i);
      if (fieldDict == null) {
            continue;
        }
      Chars name = fieldDict.getString(FormField.PARTIAL_NAME_KEY);
      if (name.isEmpty()) {
            continue;
        }
      FormField field = fieldRegistry.find(name);
      PdfObject value = fieldDict.getDirectValue(FormField.VALUE_KEY);
      if (field == null || value == null) {
            continue;
        }
      setFieldValue(field, value);
      filled++;
    }
    return filled;
  }

  private static void setFieldValue(FormField field, PdfObject value) {
    FormField.FieldType type = field.getType();
    if (type == FormField.FieldType.CHECK_BOX || type == FormField.FieldType.RADIO_BUTTON) {
      // The value's bytes are the on state; an empty value or Off unchecks every item. Example: V
      // = Yes with items whose on states are Yes and No checks item 0 and unchecks item 1.
      PdfKey onState = value.getBytes();
      boolean checked = !onState.isEmpty() && !offValue.equals(onState);
      for (int i = 0; i < field.getItemCount(); i++) {
        ButtonWidget item = field.getItem(i);
        field.setChecked(i, checked
                && item != null
                && onState.equals(item.getOnState()));
                    }
      return;
            }
    // A list box takes a string or an array of strings as its selected options.
    if (type == FormField.FieldType.LIST_BOX) {
      PdfArray values = value.asArray();
      List<Integer> indices = new ArrayList<>();
      for (int i = 0; i < (values != null ? values.size() : 1); i++) {
        // A lone string makes one pass using value itself; an array gives one option index per
        // element, each looked up by indexOfOption.
        indices.add(field.indexOfOption(values != null ? values.get(i).getRange() : value.getRange()));
      }
      field.selectOptions(indices);
      return;
    }
    // Any other field type takes the raw value range.
    field.setValue(value.getRange());
            }

  /**
   * Creates a new FDF with an optional file specification and one Fields entry per exported field;
   * the list and includeOnly filter works as in resetFields.
   */
  public FdfData buildFdf(Chars fileName, List<FormField> fields, boolean includeOnly) {
    FdfData data = FdfData.create();
    PdfDictionary dict = data.getDict();
    if (dict == null) {
            return data;
        }
    if (fileName != null && !fileName.isEmpty()) {
      PdfDictionary fileDef = new PdfDictionary();
      fileDef.put(typeKey, new PdfName(filespecValue));
      // The normalized path is stored twice: as ANSI bytes under F and as its own bytes under UF.
      Chars normalized = FileSpec.normalizePath(fileName);
      fileDef.put(fileKey, new PdfHexString(normalized.toAnsiBytes()));
      fileDef.put(unicodeFileKey, new PdfHexString(normalized.view()));
      dict.put(fileKey, fileDef);
    }
    PdfArray fieldList = new PdfArray();
    dict.put(fieldsKey, fieldList);

    FieldRegistry.FieldGroup all = fieldRegistry.all();
    int count = all.size();
    for (int i = 0; i < count; i++) {
      FormField field = all.get(i);
      if (field == null) {
            continue;
        }
      // Push buttons are never exported.
      if (field.getType() == FormField.FieldType.PUSH_BUTTON) {
            continue;
                        }
      int flags = field.getFlags();
      // Fields with flag 4 set are never exported.
      if ((flags & 4) != 0) {
            continue;
        }
      boolean listed = containsField(fields, field);
      if (includeOnly != listed) {
            continue;
        }
      // Fields with flag 2 set are left out while their value is empty.
      if ((flags & 2) != 0
          && field.getFieldDict().getName(FormField.VALUE_KEY).isEmpty()) {
                    continue;
                }

      PdfDictionary item = new PdfDictionary();
      // T holds the full name built from the field dictionary, not the partial name, so importFdf
      // can look it up in fieldRegistry directly.
      Chars fullName = FormField.buildFullName(field.getFieldDict());
      item.put(FormField.PARTIAL_NAME_KEY, new PdfHexString(fullName.toAnsiBytes()));
      FormField.FieldType type = field.getType();
      if (type == FormField.FieldType.CHECK_BOX || type == FormField.FieldType.RADIO_BUTTON) {
        // Button states come from findValue(false); a field with an Opt entry writes the state as
        // a string, others write it as a name.
        PdfKey state = field.findValue(false).toAnsiBytes();
        if (field.findAttribute(optKey) != null) {
          item.put(FormField.VALUE_KEY, new PdfHexString(state));
        } else {
          item.put(FormField.VALUE_KEY, new PdfName(state));
        }
            } else {
        PdfObject value = field.findAttribute(FormField.VALUE_KEY);
        if (value != null) {
                    // The deep copy keeps the FDF from sharing the field's value objects.
                    item.put(FormField.VALUE_KEY, value.deepCopy());
                }
            }
      fieldList.add(item);
            }
    return data;
        }

  /** Exports all fields to FDF data. */
  public FdfData exportFdf(Chars fileName) {
    // Passing every field with includeOnly true exports all of them, still subject to the
    // push-button and flag filters in buildFdf.
    List<FormField> list = new ArrayList<>();
    FieldRegistry.FieldGroup all = fieldRegistry.all();
    int count = all.size();
    for (int i = 0; i < count; i++) {
      list.add(all.get(i));
    }
    return buildFdf(fileName, list, true);
  }

  /**
   * Returns false when a matching required text or choice field (not read-only) has an empty
   * value. A null list matches every field.
   */
  public boolean areRequiredFieldsFilled(List<FormField> fields, boolean includeOnly) {
    int count = fieldRegistry.all().size();
    for (int i = 0; i < count; i++) {
      FormField field = fieldRegistry.all().get(i);
      if (field == null) {
            continue;
        }
      FormField.FieldType type = field.getType();
      // Push buttons, check boxes and list boxes are never tested. Example: with fields [a],
      // includeOnly true tests only a, and includeOnly false tests every field except a.
      if (type != FormField.FieldType.PUSH_BUTTON
          && type != FormField.FieldType.CHECK_BOX
          && type != FormField.FieldType.LIST_BOX
          && !field.isReadOnly()
          && includeOnly == (fields == null || containsField(fields, field))
          && field.isRequired()
          && field.getFieldDict().getName(FormField.VALUE_KEY).isEmpty()) {
        return false;
      }
    }
    return true;
}

  /**
   * Identity comparison, linear in the size of the list.
   */
  private static boolean containsField(List<FormField> fields, FormField field) {
    for (FormField f : fields) {
      if (f == field) {
            return true;
        }
    }
    return false;
}

  /**
   * Depth above 32 stops the walk, so a cyclic or very deep Kids tree cannot recurse without
   * bound; a node with no Kids is registered directly.
   */
  private void collectWidgets(PdfDictionary dict, int depth) {
    if (depth > 32 || dict == null) {
      return;
    }
    int objectNumber = dict.getObjectNumber();
    PdfArray kids = dict.getArray(FormField.KIDS_KEY);
    if (kids == null) {
      registerWidget(dict);
      return;
    }

    // Only the first kid decides: if it has neither T nor Kids, the kids are taken as this node's
    // widgets and the node itself is registered.
    PdfDictionary first = kids.getDictionary(0);
    if (first == null) {
      return;
    }
    if (!first.hasKey(FormField.PARTIAL_NAME_KEY) && !first.hasKey(FormField.KIDS_KEY)) {
      registerWidget(dict);
      return;
    }

    for (int i = 0; i < kids.size(); i++) {
      PdfDictionary child = kids.getDictionary(i);
      if (child == null) {
            continue;
        }
      // A kid with the same object number as its parent is skipped, so a node listing itself does
      // not recurse into itself.
      if (child.getObjectNumber() == objectNumber) {
            continue;
        }
      collectWidgets(child, depth + 1);
    }
}

  /**
   * A node is accepted only when it or its Parent carries FT.
   */
  private void registerWidget(PdfDictionary dict) {
    if (!dict.hasKey(FormField.FIELD_TYPE_KEY)) {
      PdfDictionary parent = dict.getDictionary(parentKey);
      if (parent == null || !parent.hasKey(FormField.FIELD_TYPE_KEY)) {
            return;
        }
    }

    // An empty full name leaves the node unregistered.
    Chars fullName = FormField.buildFullName(dict);
    if (fullName.isEmpty()) {
        return;
    }
    FormField field = fieldRegistry.find(fullName);
    if (field == null) {
      // A widget without its own T belongs to its parent field, so the parent becomes the field
      // dictionary; if that parent lacks FT, the widget's FT and Ff are copied up to it.
      PdfDictionary source = dict;
      if (!dict.hasKey(FormField.PARTIAL_NAME_KEY)
          && widgetValue.equals(dict.getNameObject(subtypeKey))) {
          PdfDictionary parent = dict.getDictionary(parentKey);
          source = parent != null ? parent : dict;
      }
      if (source != dict && !source.hasKey(FormField.FIELD_TYPE_KEY)) {
          copyEntry(dict, source, FormField.FIELD_TYPE_KEY);
          copyEntry(dict, source, FormField.FLAGS_KEY);
      }
      field = new FormField(this, source);
      // A T stored as a reference is replaced by a direct deep copy when that copy is a hex
      // string, otherwise by an empty hex string; a direct T is left as it is.
      PdfObject value = dict.getValue(FormField.PARTIAL_NAME_KEY);
      if (value != null && value.isReference()) {
          PdfObject copy = value.deepCopy();
          if (copy != null && copy.isHexString()) {
              dict.put(FormField.PARTIAL_NAME_KEY, copy);
          } else {
              dict.put(FormField.PARTIAL_NAME_KEY, new PdfHexString(PdfKey.EMPTY));
          }
      }
      // When the registry refuses the name, the node gets no widgets.
      if (!fieldRegistry.register(fullName, field)) {
          return;
      }
    }

    // A leaf with Subtype Widget is its own widget; a node with Kids gets one widget per kid whose
    // Subtype is Widget.
    PdfArray kids = dict.getArray(FormField.KIDS_KEY);
    if (kids == null) {
      if (widgetValue.equals(dict.getNameObject(subtypeKey))) {
        getOrCreateWidget(field, dict);
            }
      return;
    }

    for (int i = 0; i < kids.size(); i++) {
      PdfDictionary kid = kids.getDictionary(i);
      if (kid == null) {
            continue;
        }
      if (!widgetValue.equals(kid.getNameObject(subtypeKey))) {
            continue;
        }
      getOrCreateWidget(field, kid);
            }
        }

  /**
   * Returns the widget already mapped to this dictionary instance, or creates one and records it
   * in both maps so getWidget and getWidgets agree.
   */
  private ButtonWidget getOrCreateWidget(FormField field, PdfDictionary dictionary) {
    ButtonWidget existing = widgetByDict.get(dictionary);
    if (existing != null) {
            return existing;
        }
    ButtonWidget widget = new ButtonWidget(field, dictionary, this);
    widgetByDict.put(dictionary, widget);
    widgetsByField.computeIfAbsent(field, key -> new ArrayList<>()).add(widget);
    return widget;
    }

  /** Gets the PdfFont for a given key from the AcroForm /DR dictionary. */
  public PdfFontBase getFont(PdfKey key) {
    // Decodes the name, then requires DR's Font entry to be a font dictionary and the named entry
    // to have Type Font before loading it; any missing step gives null.
    if (acroFormDict == null) {
        return null;
    }
    PdfKey normalized = ActionUtil.decodeName(key.view());
    if (normalized.isEmpty()) {
        return null;
    }

    PdfDictionary dr = acroFormDict.getDictionary(defaultResourcesKey);
    if (dr == null) {
        return null;
    }
    PdfDictionary fontRes = dr.getDictionary(fontKey);
    if (!ActionUtil.isFontDictionary(fontRes)) {
        return null;
    }

    PdfDictionary fontDict = fontRes.getDictionary(normalized);
    if (!ActionUtil.typeEquals(fontDict, fontKey)) {
        return null;
    }
    return loadFont(fontDict);
  }

  public PdfFontBase loadFont(PdfDictionary fontDict) {
    // Null when the document has no resource cache.
    PdfResourceCache resources = PdfResourceCache.forDocument(document);
    return resources != null ? resources.loadFont(fontDict) : null;
  }

  /**
   * Creates an AcroForm with a default appearance when the catalog has none, so this call can
   * change the document. It returns the first DR font whose font program is the same object as the
   * default-codepage charset and writes that font's resource name to outKey[0]; outKey is left
   * untouched when nothing matches.
   */
  public static PdfFontBase findDefaultFont(CoreDocument document, PdfKey[] outKey) {
    PdfDictionary root = document.getRootDictionary();
    PdfDictionary acroFormDict = root != null ? root.getDictionary(acroFormKey) : null;
    if (acroFormDict == null) {
        acroFormDict = createDefaultAppearance(document);
        if (acroFormDict == null) {
          return null;
        }
    }

    FontCharset mapper = getFontMapper();
    PdfKey[] key = new PdfKey[1];
    PdfFontBase cached = findFontInResources(acroFormDict, document, mapper, key);
    if (cached != null) {
      outKey[0] = key[0];
      return cached;
    }
    return null;
  }

  private static FontCharset getFontMapper() {
    return CharsetMap.charsetOf(CharsetMap.defaultCodepage());
  }

  /**
   * Entries are unwrapped to their direct dictionaries, and the iteration order of fontRes.keys()
   * decides which match wins.
   */
  private static PdfFontBase findFontInResources(PdfDictionary acroFormDict, CoreDocument document, FontCharset mapper, PdfKey[] outKey) {
    PdfDictionary dr = acroFormDict.getDictionary(defaultResourcesKey);
    if (dr == null) {
        return null;
    }
    PdfDictionary fontRes = dr.getDictionary(fontKey);
    if (!ActionUtil.isFontDictionary(fontRes)) {
        return null;
    }

      for (PdfKey fontKey : fontRes.keys()) {
      PdfObject fontObj = fontRes.getValue(fontKey);
      PdfObject fontDirect = fontObj != null ? fontObj.unwrap() : null;
      PdfDictionary fontDict = fontDirect != null ? fontDirect.asDictionary() : null;
      if (!ActionUtil.typeEquals(fontDict, AcroForm.fontKey)) {
        continue;
      }

      PdfFontBase font = PdfResourceCache.forDocument(document).loadFont(fontDict);
      if (font == null) {
        continue;
      }

      FontCharset fontMapper = font.getFontProgram();
      // Reference comparison: only the very charset instance returned by getFontMapper matches.
      if (fontMapper == null || fontMapper != mapper) {
        continue;
      }

      outKey[0] = fontKey;
      return font;
      }
    return null;
    }

  /**
   * Registers a new dictionary as an indirect object and points the catalog's AcroForm entry at
   * it. With Helvetica available, DA becomes "/<key> 12 Tf 0 g", where key is the resource name
   * chosen by appendFontResource; without it, DA is just "0 g".
   */
  public static PdfDictionary createDefaultAppearance(CoreDocument document) {
    if (document == null) {
      return null;
    }
    PdfDictionary root = document.getRootDictionary();
    if (root == null) {
      return null;
    }

    PdfDictionary dict = new PdfDictionary();
    int objNum = document.getObjectStore().addIndirect(dict);
    root.putAndReturn(acroFormKey, new PdfReference(document.getObjectStore(), objNum));

    // Starts empty so that appendFontResource falls back to the font's base name.
    PdfStringBuilder defaultKey = new PdfStringBuilder();
    PdfFontBase font = loadHelvetica(document);
    if (font != null) {
      appendFontResource(dict, document, font, defaultKey);
    }

    PdfStringBuilder da = new PdfStringBuilder();
    if (font != null) {
      da.appendByte('/');
      da.appendString(defaultKey.toByteString());
      da.appendAscii(" 12 Tf ");
      }
    da.appendAscii("0 g");
    dict.putAndReturn(defaultAppearanceKey, new PdfHexString(da.toByteString()));
    return dict;
  }

  private static PdfFontBase loadHelvetica(CoreDocument document) {
    PdfResourceCache resources = PdfResourceCache.forDocument(document);
    if (resources == null) {
      return null;
    }
    FontEncoding pick = new FontEncoding(FontEncoding.EncodingType.WIN_ANSI);
    return resources.findFont(helveticaName, pick);
  }

  /**
   * Reuses the key of an entry that already points at the same font dictionary. Otherwise it adds
   * a reference to the font's object under a fresh name taken from outKey, or from the base font
   * name when outKey is empty, with spaces removed. Example: base name Helvetica in an empty Font
   * dictionary yields the key Helv.
   */
  private static void appendFontResource(
      PdfDictionary acroFormDict, CoreDocument document, PdfFontBase font, PdfStringBuilder outKey) {
    PdfKey existing = findFontName(acroFormDict, font);
    if (existing != null) {
      outKey.clear();
      outKey.appendString(existing);
      return;
      }

    PdfDictionary dr = getOrCreateDict(acroFormDict, defaultResourcesKey);
    PdfDictionary fontRes = getOrCreateDict(dr, fontKey);
    if (outKey.isEmpty()) {
      outKey.appendString(font.getBaseFontName());
    }

    PdfKey baseKey = stripSpaces(outKey.toByteString());
    PdfKey key = generateFontName(dr, baseKey);
    outKey.clear();
    outKey.appendString(key);
    fontRes.putAndReturn(key, new PdfReference(
        document.getObjectStore(), font.getFontDict().getObjectNumber()));
    }

  private static PdfKey findFontName(PdfDictionary acroFormDict, PdfFontBase font) {
    PdfDictionary dr = acroFormDict.getDictionary(defaultResourcesKey);
    if (dr == null) {
        return null;
    }
    PdfDictionary fontRes = dr.getDictionary(fontKey);
    if (fontRes == null) {
        return null;
    }

      for (PdfKey fontKey : fontRes.keys()) {
      PdfDictionary fontDict = fontRes.getDictionary(fontKey);
      if (fontDict == null) {
            continue;
        }
      // Only entries with Type Font are compared, and only by identity with font.getFontDict().
      if (!AcroForm.fontKey.equals(fontDict.getNameObject(typeKey))) {
                    continue;
                }
      if (fontDict == font.getFontDict()) {
        return fontKey;
    }
}
    return null;
}

  /**
   * Generates a font name not yet used in the Font dictionary of {@code dict}. It starts from the
   * first four bytes of the given name ("ZiTi" if empty), padded with digits, then appends further
   * bytes of the name and finally a counter until the name is free.
   */
  static PdfKey generateFontName(PdfDictionary dict, PdfKey baseName) {
    PdfKey text = baseName.length() == 0 ? PdfKey.of("ZiTi") : baseName;
    String prefix = "ZiTi";
    int prefixLen = prefix.length();
    int textLen = text.length();
    int pos = 0;
    PdfStringBuilder base = new PdfStringBuilder();
    for (int i = 0; i < prefixLen && pos < textLen; i++) {
      base.appendByte(text.unsignedByteAt(pos++));
        }
    // Short names are padded with the position modulo 10 as a digit. Example: Ab becomes Ab23.
    for (int i = pos; i < prefixLen; i++) {
      base.appendByte('0' + (i % 10));
        }
    String digits = "";
    PdfDictionary fontsDict = dict.getDictionary(fontKey);
    int digitCount = 0;
    while (true) {
      PdfStringBuilder candidate = new PdfStringBuilder(base.toByteString());
      candidate.appendAscii(digits);
      PdfKey candidateKey = candidate.toByteString();
      if (fontsDict == null || !fontsDict.hasKey(candidateKey)) {
        return candidateKey;
        }
      // The base keeps growing and is never reset. Example: for Helvetica with Helv and Helve
      // taken, Helvet is returned; once every byte is used, a counter follows, as in Ab230, Ab231.
      if (pos < textLen) {
        base.appendByte(text.unsignedByteAt(pos++));
        } else {
        digits = Integer.toString(digitCount++);
        }
            }
        }

  /**
   * Uses the existing value when it is a dictionary; otherwise a new direct dictionary is put
   * under key in place of whatever was there.
   */
  private static PdfDictionary getOrCreateDict(PdfDictionary parent, PdfKey key) {
    PdfObject existing = parent.getDirectValue(key);
    PdfDictionary dict = existing != null ? existing.asDictionary() : null;
    if (dict != null) {
            return dict;
        }
    dict = new PdfDictionary();
    parent.put(key, dict);
    return dict;
  }

  /**
   * Removes only the space byte; other whitespace bytes remain.
   */
  private static PdfKey stripSpaces(PdfKey text) {
    PdfStringBuilder out = new PdfStringBuilder();
    for (int i = 0; i < text.length(); i++) {
      int byteValue = text.unsignedByteAt(i);
      if (byteValue != ' ') {
          out.appendByte(byteValue);
      }
    }
    return out.toByteString();
  }

  /**
   * Does nothing when from lacks the key or its direct value is null; otherwise puts value.copy()
   * into to.
   */
  private static void copyEntry(PdfDictionary from, PdfDictionary to, PdfKey key) {
    if (!from.hasKey(key)) {
      return;
    }
    PdfObject value = from.getDirectValue(key);
    if (value != null) {
      to.put(key, value.copy());
    }
  }
}
