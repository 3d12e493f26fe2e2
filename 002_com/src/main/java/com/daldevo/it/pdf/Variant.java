/*
 * Holds one typed value, where type selects the meaningful field. SettingsStore persists the
 * ValueType ordinals, so reordering them changes stored data.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

public class Variant {
  public enum ValueType {
    kNumber,
    kBoolean,
    kString,
    kObject,
    kNull
  }

  public ValueType type = ValueType.kNull;
  public boolean boolValue;
  public double numberValue;
  public PdfKey stringValue = PdfKey.EMPTY;
  public List<Setting> children = new ArrayList<>();
}
