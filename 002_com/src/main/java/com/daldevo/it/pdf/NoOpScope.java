/*
 * Acts as a ScriptHost with no script runtime: newScope builds one NullEventHandler on first use
 * and returns that same instance on every call, endScope does nothing, and getDocument yields
 * null.
 */
package com.daldevo.it.pdf;

public final class NoOpScope implements ScriptHost {
    private final FormManager document;
    private EventHandler scope;

    public NoOpScope(FormManager document) {
        this.document = document;
    }

    @Override
    public EventHandler newScope() {
        if (scope == null) {
            scope = new NullEventHandler();
        }
        return scope;
    }

    @Override
    public void endScope(EventHandler scope) {
    }

    @Override
    public JsRuntime getDocument() {
        return null;
    }
}
