/*
 * Publishes the static script object "zoomtype" with seven string constants, each short key such
 * as "fitP" mapping to a mode name such as "FitPage".
 */
package com.daldevo.it.pdf;

import java.util.List;

import xss.it.pdf.script.spi.JsObjectType;

/**
 * Provide named zoom modes used by scripting APIs.
 */
public final class ZoomType extends ScriptObjectBase {

    private static final List<ConstSpec> values = List.of(
            ConstSpec.ofString("none", "NoVary"),
            ConstSpec.ofString("fitP", "FitPage"),
            ConstSpec.ofString("fitW", "FitWidth"),
            ConstSpec.ofString("fitH", "FitHeight"),
            ConstSpec.ofString("fitV", "FitVisibleWidth"),
            ConstSpec.ofString("pref", "Preferred"),
            ConstSpec.ofString("refW", "ReflowWidth")
    );
    private static int zoomTypeId;

    private ZoomType() {
        super(null, null);
    }

    /**
     * Every value here becomes a script string, because each ConstSpec is built with ofString; the
     * id is stored statically before the constants are attached.
     */
    public static void register(ObjectRegistry engine) {
        zoomTypeId = engine.defineObject("zoomtype", JsObjectType.STATIC, null, null);
        applyConstants(engine, zoomTypeId, values);
    }

}
