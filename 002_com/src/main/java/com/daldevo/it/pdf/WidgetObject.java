/*
 * Exposes one page annotation to the script engine as an object of class "Annot". register defines
 * the class once, stores its id in the static classId, and binds three properties. The getter for
 * hidden tests one bit of the annotation's flags, and its setter sets or clears that bit. The
 * setter on name and on type always answers kReadOnlyError. Each other accessor first checks that
 * setWidget has supplied a target and returns kBadObjectError when it has not.
 */
package com.daldevo.it.pdf;

import java.util.List;

import xss.it.pdf.script.spi.JsObjectType;

/**
 * Script class "Annot": one annotation of a page, as {@code doc.getAnnot} and
 * {@code doc.getAnnots} hand it out. It reads {@code name} and {@code type} and reads and writes
 * {@code hidden}; once the annotation is gone every access answers kBadObjectError.
 */
public final class WidgetObject extends ScriptObjectBase {

    /** The /F bit that hides an annotation. */
    private static final int HIDDEN_FLAG = 0x02;

    /**
     * Shared by every instance. Java gives it 0 until register stores the id from defineObject.
     */
    private static int classId;

    /**
     * Stays empty until setWidget is called. Every accessor except setReadOnly checks it before
     * using the annotation.
     */
    private final ListenerRef<WidgetAnnotation> widget = new ListenerRef<>();

    public WidgetObject(Object target, JsRuntime document) {
        super(target, document);
    }

    public static int getClassId() {
        return classId;
    }

    /**
     * The class id is passed as a method reference, so it is read when a handler runs rather than
     * when the spec is built.
     */
    private static AccessorSpec makeProperty(ObjectRegistry registry, String name,
            JsBindings.GetHandler<WidgetObject> getter, JsBindings.SetHandler<WidgetObject> setter) {
        return new AccessorSpec(name,
                JsBindings.createGetter(registry, name, "Annot", WidgetObject::getClassId, WidgetObject.class, getter),
                JsBindings.createSetter(registry, name, "Annot", WidgetObject::getClassId, WidgetObject.class, setter));
    }

    public static void register(ObjectRegistry registry) {
        // The class must be defined first, so that classId holds its id before applyAccessors uses
        // it.
        classId = registry.defineObject("Annot", JsObjectType.DYNAMIC,
                JsBindings.constructor(WidgetObject::new), JsBindings.destructor());
        applyAccessors(registry, classId, List.of(
                makeProperty(registry, "hidden", WidgetObject::getHidden, WidgetObject::setHidden),
                makeProperty(registry, "name", WidgetObject::getName, WidgetObject::setReadOnly),
                makeProperty(registry, "type", WidgetObject::getType, WidgetObject::setReadOnly)));
    }

    public void setWidget(WidgetAnnotation annotation) {
        widget.setTarget(annotation);
    }

    private static ScriptResult badObjectError() {
        return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kBadObjectError);
    }

    private ScriptResult getHidden(JsRuntime doc) {
        if (!widget.isSet()) {
            return badObjectError();
        }
        return ScriptResult.ofValue(doc.newBoolean((widget.get().getFlags() & HIDDEN_FLAG) != 0));
    }

    private ScriptResult setHidden(JsRuntime doc, Object value) {
        // The value is converted before the target check, so the conversion also runs when the
        // object is gone.
        boolean hidden = doc.toBoolean(value);
        if (!widget.isSet()) {
            return badObjectError();
        }
        int flags = widget.get().getFlags();
        // Only bit 0x02 changes and the other flags are kept. For example, flags 0x06 with hidden
        // false become 0x04.
        widget.get().setFlags(hidden ? flags | HIDDEN_FLAG : flags & ~HIDDEN_FLAG);
        return ScriptResult.empty();
    }

    private ScriptResult getName(JsRuntime doc) {
        if (!widget.isSet()) {
            return badObjectError();
        }
        return ScriptResult.ofValue(doc.newString(widget.get().getName().view()));
    }

    private ScriptResult getType(JsRuntime doc) {
        if (!widget.isSet()) {
            return badObjectError();
        }
        return ScriptResult.ofValue(doc.newString(widget.get().getSubtype().getName()));
    }

    private ScriptResult setReadOnly(JsRuntime doc, Object value) {
        return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kReadOnlyError);
    }
}
