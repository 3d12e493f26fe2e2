/*
 * Registers the static script object "position", which holds seven number constants, textOnly
 * through overlay, numbered 0 to 6 in list order.
 */
package com.daldevo.it.pdf;

import java.util.List;

import xss.it.pdf.script.spi.JsObjectType;

/**
 * Register constants for icon placement styles.
 */

public final class IconPosition extends ScriptObjectBase {

    private static final List<ConstSpec> ENTRIES = List.of(
            ConstSpec.ofNumber("textOnly", 0),
            ConstSpec.ofNumber("iconOnly", 1),
            ConstSpec.ofNumber("iconTextV", 2),
            ConstSpec.ofNumber("textIconV", 3),
            ConstSpec.ofNumber("iconTextH", 4),
            ConstSpec.ofNumber("textIconH", 5),
            ConstSpec.ofNumber("overlay", 6));
    private static int positionId;

    private IconPosition() {
        super(null, null);
    }


    /**
     * Creates the object with no constructor or destructor, keeps its id in a static field that
     * each call overwrites, then attaches every ENTRIES item as a number constant.
     */
    public static void register(ObjectRegistry engine) {
        positionId = engine.defineObject("position", JsObjectType.STATIC, null, null);
        applyConstants(engine, positionId, ENTRIES);
    }
}
