/*
 * Defines the script-visible static object "style" with six string constants, each mapping a short
 * key such as "ch" to a glyph name such as "check".
 */
package com.daldevo.it.pdf;

import java.util.List;

import xss.it.pdf.script.spi.JsObjectType;

/**
 * Register named glyph styles for check button fields.
 */
public final class CheckStyle extends ScriptObjectBase {
    private static final List<ConstSpec> values = List.of(
            ConstSpec.ofString("ch", "check"),
            ConstSpec.ofString("cr", "cross"),
            ConstSpec.ofString("di", "diamond"),
            ConstSpec.ofString("ci", "circle"),
            ConstSpec.ofString("st", "star"),
            ConstSpec.ofString("sq", "square")
    );
    private static int styleId;

    private CheckStyle() {
        super(null, null);
    }

    /**
     * The object id is stored in a static field, so a later call with another registry overwrites
     * it before the constants are attached.
     */
    public static void register(ObjectRegistry engine) {
        styleId = engine.defineObject("style", JsObjectType.STATIC, null, null);
        applyConstants(engine, styleId, values);
    }

}
