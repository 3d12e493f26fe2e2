/*
 * Publishes the static script object "scaleHow" with two number constants: proportional as 0 and
 * anamorphic as 1.
 */
package com.daldevo.it.pdf;

import java.util.List;

import xss.it.pdf.script.spi.JsObjectType;

/**
 * Expose numeric constants used to describe how scale adjustments are applied.
 */
public final class ScaleHow extends ScriptObjectBase {

    private static final List<ConstSpec> values = List.of(
            ConstSpec.ofNumber("proportional", 0),
            ConstSpec.ofNumber("anamorphic", 1)
    );
    private static int scaleHowId;

    private ScaleHow() {
        super(null, null);
    }

    /**
     * The id returned by defineObject is kept statically and used at once to attach both
     * constants.
     */
    public static void register(ObjectRegistry engine) {
        scaleHowId = engine.defineObject("scaleHow", JsObjectType.STATIC, null, null);
        applyConstants(engine, scaleHowId, values);
    }

}
