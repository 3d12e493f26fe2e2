/*
 * Registers a static script class "font" whose constants map short font names to full font names.
 * register defines the class and then applies every entry of the fixed table to it.
 */
package com.daldevo.it.pdf;

import java.util.List;

import xss.it.pdf.script.spi.JsObjectType;

public final class FontConstants extends ScriptObjectBase {
  /**
   * Each entry pairs a constant name, as scripts see it, with the string value it returns.
   */
  private static final List<ConstSpec> fontTable =
      List.of(
          ConstSpec.ofString("Times", "Times-Roman"),
          ConstSpec.ofString("TimesB", "Times-Bold"),
          ConstSpec.ofString("TimesI", "Times-Italic"),
          ConstSpec.ofString("TimesBI", "Times-BoldItalic"),
          ConstSpec.ofString("Helv", "Helvetica"),
          ConstSpec.ofString("HelvB", "Helvetica-Bold"),
          ConstSpec.ofString("HelvI", "Helvetica-Oblique"),
          ConstSpec.ofString("HelvBI", "Helvetica-BoldOblique"),
          ConstSpec.ofString("Cour", "Courier"),
          ConstSpec.ofString("CourB", "Courier-Bold"),
          ConstSpec.ofString("CourI", "Courier-Oblique"),
          ConstSpec.ofString("CourBI", "Courier-BoldOblique"),
          ConstSpec.ofString("Symbol", "Symbol"),
          ConstSpec.ofString("ZapfD", "ZapfDingbats"));

  /**
   * Holds the class id returned by defineClass; it is assigned only in register.
   */
  private static int fontId;

  public static void register(ObjectRegistry registry) {
    fontId = registry.defineClass("font", JsObjectType.STATIC, null, null);
    applyConstants(registry, fontId, fontTable);
  }
}
