/*
 * Defines one static script object through the registry and attaches four numeric constants to it;
 * nothing is kept but the id the registry returns.
 */
package com.daldevo.it.pdf;

import java.util.List;

import xss.it.pdf.script.spi.JsObjectType;

/**
 * Static script object "display" with the values a field's display property takes.
 */
public final class DisplayMode extends ScriptObjectBase {

    private static final List<ConstSpec> values = List.of(
            ConstSpec.ofNumber("visible", 0),
            ConstSpec.ofNumber("hidden", 1),
            ConstSpec.ofNumber("noPrint", 2),
            ConstSpec.ofNumber("noView", 3)
    );
    private static int displayId;

    private DisplayMode() {
        super(null, null);
    }

    public static void register(ObjectRegistry engine) {
        // The id from defineObject is what applyConstants attaches the constants to, so the object
        // must be defined first.
        displayId = engine.defineObject("display", JsObjectType.STATIC, null, null);
        applyConstants(engine, displayId, values);
    }
}
