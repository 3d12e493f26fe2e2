/*
 * Gives script-bound objects a target and a weak link to their JsRuntime, and supplies static
 * helpers that turn lists of constant, accessor and method specs into definitions on a registry
 * class id. Each construction with a non-null document hands its WeakReference to
 * JsRuntime.addWeakRef, so JsRuntime.clearWeakRefs during close clears it and getDocument then
 * returns null. Subclasses that hold only constants pass null for both target and document.
 */
package com.daldevo.it.pdf;

import java.lang.ref.WeakReference;
import java.util.List;

import xss.it.pdf.script.spi.JsEngine;

/**
 * Base class for scripting objects backed by a target object.
 */
public class ScriptObjectBase {

    private final Object target;

    // Weak reference so that the object doesn't keep the document alive
    private final WeakReference<JsRuntime> documentRef;

    public ScriptObjectBase(Object target, JsRuntime document) {
        this.target = target;
        // The reference is created even for a null document, so getDocument returns null instead
        // of failing.
        this.documentRef = new WeakReference<>(document);
        // Some objects have no document
        if (document != null) {
            document.addWeakRef(this.documentRef);
        }
    }

    /** For the constant-only subclasses: no target and no document. */
    protected ScriptObjectBase() {
        this(null, null);
    }

    /**
     * Static constant definition.
     */
    public record ConstSpec(String getName, ValueKind kind, double number, String text) {

        public static ConstSpec ofNumber(String name, double value) {
            return new ConstSpec(name, ValueKind.Number, value, null);
        }

        public static ConstSpec ofString(String name, String value) {
            return new ConstSpec(name, ValueKind.String, 0d, value);
        }

        public enum ValueKind {
            Number,
            String
        }
    }

    /**
     * Accessor definition.
     */
    public record AccessorSpec(String name, JsEngine.Getter getter, JsEngine.Setter setter) {}

    /**
     * Method definition.
     */
    public record MethodSpec(String name, JsEngine.Method method) {}

    /**
     * Each spec becomes a number or a string according to its kind, so the unused record field
     * (number 0 or text null) is not read here.
     */
    public static void applyConstants(
            ObjectRegistry runtime,
            int classId,
            List<ConstSpec> specs) {
        for (ConstSpec constSpec : specs) {
            Object value =
                    constSpec.kind() == ConstSpec.ValueKind.Number
                            ? runtime.newNumber(constSpec.number())
                            : runtime.newString(constSpec.text());
            runtime.defineConstant(classId, constSpec.getName(), value);
        }
    }

    public static void applyAccessors(
            ObjectRegistry runtime, int classId, List<AccessorSpec> accessorSpecs) {
        for (AccessorSpec accessor : accessorSpecs) {
            runtime.defineProperty(classId, accessor.name(), accessor.getter(), accessor.setter());
        }
    }

    public static void applyMethods(
            ObjectRegistry runtime, int classId, List<MethodSpec> methodSpecs) {
        for (MethodSpec methodSpec : methodSpecs) {
            runtime.defineMethod(classId, methodSpec.name(), methodSpec.method());
        }
    }

    public final Object getTarget() {
        return target;
    }

    /**
     * Returns null once the runtime has cleared the reference or the document has been collected,
     * so callers must check before use.
     */
    public final JsRuntime getDocument() {
        return documentRef.get();
    }
}
