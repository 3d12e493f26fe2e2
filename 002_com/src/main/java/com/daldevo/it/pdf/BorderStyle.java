/*
 * Lists five border styles and registers a static script object named border whose one-letter
 * constants map to style strings; register needs an ObjectRegistry and does not read the enum
 * values themselves.
 */
package com.daldevo.it.pdf;

import xss.it.pdf.script.spi.JsObjectType;

public enum BorderStyle {
    SOLID,
    DASH,
    BEVELED,
    INSET,
    UNDERLINE;

    /** Defines the static script object "border", whose constants name the border styles. */
    public static void register(ObjectRegistry registry) {
        int id = registry.defineObject("border", JsObjectType.STATIC, null, null);
        registry.defineConstant(id, "s", registry.newString("solid"));
        registry.defineConstant(id, "b", registry.newString("beveled"));
        registry.defineConstant(id, "d", registry.newString("dashed"));
        registry.defineConstant(id, "i", registry.newString("inset"));
        registry.defineConstant(id, "u", registry.newString("underline"));
    }
}
