/*
 * Registers the static script object "scaleWhen", whose four number constants always, never,
 * tooBig and tooSmall take the values 0 through 3.
 */
package com.daldevo.it.pdf;

import java.util.List;

import xss.it.pdf.script.spi.JsObjectType;

/**
 * Numeric constants describing when field scaling is applied.
 */
public final class ScaleWhen extends ScriptObjectBase {

    private static final List<ConstSpec> values = List.of(
            ConstSpec.ofNumber("always", 0),
            ConstSpec.ofNumber("never", 1),
            ConstSpec.ofNumber("tooBig", 2),
            ConstSpec.ofNumber("tooSmall", 3)
    );
    private static int scaleWhenId;

    private ScaleWhen() {
        super(null, null);
    }

    /**
     * Defines the object without a constructor or destructor, then applyConstants turns each entry
     * into a script number constant on that id.
     */
    public static void register(ObjectRegistry engine) {
        scaleWhenId = engine.defineObject("scaleWhen", JsObjectType.STATIC, null, null);
        applyConstants(engine, scaleWhenId, values);
    }

}
