/*
 * Registers a static script class "highlight" and applies a fixed table of string constants to it.
 */
package com.daldevo.it.pdf;

import java.util.List;

import xss.it.pdf.script.spi.JsObjectType;

public final class HighlightConstants extends ScriptObjectBase {
  /**
   * Each entry pairs a one-letter constant name with the string value it returns.
   */
  private static final List<ConstSpec> highlightTable =
      List.of(
          ConstSpec.ofString("n", "none"),
          ConstSpec.ofString("i", "invert"),
          ConstSpec.ofString("p", "push"),
          ConstSpec.ofString("o", "outline"));

  private static int highlightId;

  public static void register(ObjectRegistry registry) {
    highlightId = registry.defineClass("highlight", JsObjectType.STATIC, null, null);
    applyConstants(registry, highlightId, highlightTable);
  }
}
