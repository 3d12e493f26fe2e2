package com.daldevo.it.pdf;

import java.util.List;

import xss.it.pdf.script.spi.JsObjectType;

/**
 * Script object "console". There is no console window to show, so its methods accept any
 * arguments and do nothing, which lets scripts that log keep running.
 */
public final class ConsoleObject extends ScriptObjectBase {

    private static int classId;

    public ConsoleObject(Object target, JsRuntime document) {
        super(target, document);
    }

    public static int getClassId() {
        return classId;
    }

    private static MethodSpec makeMethod(ObjectRegistry registry, String name) {
        return new MethodSpec(name, JsBindings.createMethod(registry, name, "console",
                ConsoleObject::getClassId, ConsoleObject.class, ConsoleObject::invokeNoOp));
    }

    public static void register(ObjectRegistry registry) {
        classId = registry.defineObject("console", JsObjectType.STATIC,
                JsBindings.constructor(ConsoleObject::new), JsBindings.destructor());
        applyMethods(registry, classId, List.of(
                makeMethod(registry, "clear"),
                makeMethod(registry, "hide"),
                makeMethod(registry, "println"),
                makeMethod(registry, "show")));
    }

    private ScriptResult invokeNoOp(JsRuntime document, Object[] args) {
        return ScriptResult.empty();
    }
}
