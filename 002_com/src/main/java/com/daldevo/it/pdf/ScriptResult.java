/*
 * Carries the outcome of a script call as an optional error text and an optional value; each
 * factory sets at most one of them, and empty sets neither.
 */
package com.daldevo.it.pdf;

/**
 * Result of a script call: either an error message or a value.
 */
public final class ScriptResult {

    private final Chars error;
    private final Object value;

    private ScriptResult(Chars error, Object value) {
        this.error = error;
        this.value = value;
    }

    public static ScriptResult empty() {
        return new ScriptResult(null, null);
    }

    public static ScriptResult ofValue(Object value) {
        return new ScriptResult(null, value);
    }

    public static ScriptResult ofError(Chars error) {
        return new ScriptResult(error, null);
    }

    public static ScriptResult ofErrorCode(JsErrors.ErrorCode error) {
        return ofError(JsErrors.errorMessage(error));
    }

    public boolean hasError() {
        return error != null;
    }

    /**
     * Throws IllegalStateException when no error was stored, so call hasError first.
     */
    public Chars getError() {
        if (error == null) {
            throw new IllegalStateException("CJS_Result has no error");
        }
        return error;
    }

    /**
     * ofValue(null) also reports false here, which makes it indistinguishable from empty.
     */
    public boolean hasValue() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }
}
