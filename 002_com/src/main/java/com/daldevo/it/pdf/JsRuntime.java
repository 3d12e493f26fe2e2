package com.daldevo.it.pdf;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class JsRuntime extends ObjectRegistry implements ScriptHost {
    public record EventKey(Chars targetName, EventDispatcher.EventType eventType) {}

    private final List<EventDispatcher> scopes = new ArrayList<>();
    private final FormManager engine;
    private final Set<EventKey> runningEvents = new HashSet<>();
    private final List<WeakReference<JsRuntime>> weakRefs = new ArrayList<>();

    private boolean suspended;

    public JsRuntime(FormManager engine) {
        super(engine.createEngine());
        this.engine = engine;
        // Must run first: runStartup looks up the JsDocument class id that is assigned during
        // registration.
        registerBindings();
        // Initialize constants and bind the document inside a temporary scope.
        try (var scope = new ScriptHost.JsSessionScope(this)) {
            initConstants();
            runStartup();
        }
    }

    /**
     * Clears weak references, releases the runtime and closes its context.
     */
    public void close() {
        // References are cleared before the runtime goes away, so script objects report no
        // document rather than one being torn down.
        this.clearWeakRefs();
        releaseRuntime();
        getScriptContext().close();
    }

    /**
     * Add a reference that should be cleared on document close.
     */
    /* package */ void addWeakRef(WeakReference<JsRuntime> weakRef) {
        weakRefs.add(weakRef);
    }

    /**
     * Set all currently tracked references to null.
     */
    public void clearWeakRefs() {
        // Each tracked reference now yields null. The list is emptied, so a second call does
        // nothing.
        for (WeakReference<JsRuntime> ref : weakRefs) {
            ref.clear();
        }
        weakRefs.clear();
    }

    private void registerBindings() {
        BorderStyle.register(this);
        DisplayMode.register(this);
        FontConstants.register(this);
        HighlightConstants.register(this);
        IconPosition.register(this);
        ScaleHow.register(this);
        ScaleWhen.register(this);
        CheckStyle.register(this);
        ZoomType.register(this);

        AppObject.register(this);
        ColorObject.register(this);
        ConsoleObject.register(this);
        JsDocument.register(this);
        EventObject.register(this);
        FormFieldObject.defineClass((ObjectRegistry) this);

        GlobalObject.register((ObjectRegistry) this);

        IconObject.register(this);
        UtilObject.register(this);
        PublicMethods.register(this);
        MessageStrings.registerMessages(this);
        GlobalArrays.register(this);
        TimerObject.register(this);
        WidgetObject.register(this);

    }


    @Override
    public EventHandler newScope() {
        var scope = new EventDispatcher(this);
        scopes.add(scope);
        return scope;
    }

    @Override
    public void endScope(EventHandler scope) {
        // Only the last one.
        scopes.remove(scopes.size() - 1);
    }

    /**
     * Retrieves the current event scope, if any.
     */
    public EventDispatcher currentScope() {
        // Null when no scope is open.
        return scopes.isEmpty() ? null : scopes.get(scopes.size() - 1);
    }

    /**
     * Gets the host's callback handler, which runs the timers.
     */
    public Callbacks.Handler getHandler() {
        return engine != null ? engine.getHandler() : null;
    }

    private void runStartup() {
        // Hand the form manager to the document bound to the global object.
        Object globalHost = getGlobalObject();
        // Startup is skipped silently when there is no global object or it is not a JsDocument.
        if (globalHost == null) {
            return;
        }
        JsDocument jsDoc = JsBindings.castHostObject(
                this,
                globalHost,
                JsDocument.getObjectId(),
                JsDocument.class);

        if (jsDoc == null) {
            return;
        }

        jsDoc.attachForm(engine);
    }

    public FormManager getEngine() {
        return engine;
    }

    /**
     * Empty when the script reports no error. Otherwise the message is re-encoded through UTF-8
     * and keeps the same line and column.
     */
    public Optional<ScriptHost.ErrorResult> executeScript(Chars script) {
        return runScript(script)
                .map(error -> new ScriptHost.ErrorResult(
                        error.line(),
                        error.column(),
                        Chars.fromUtf8(Utf8Codec.encodeUtf8(error.message()).view())));
    }

    /**
     * Returns false for a key already present; keys compare by target name and event type.
     */
    public boolean startEvent(EventKey key) {
        return runningEvents.add(key);
    }

    public void finishEvent(EventKey key) {
        runningEvents.remove(key);
    }

    @Override
    public JsRuntime getDocument() {
        return this;
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Strings that convert to numbers become numbers, e.g. "12" becomes 12, while "" and "abc"
     * stay strings. Only the literal "NaN" may become a NaN number; any other value converting to
     * NaN is returned unchanged.
     */
    public Object normalizeNumber(Object jsValue) {
        boolean isNaN = false;
        if (isString(jsValue)) {
            // Empty strings stay strings; the literal "NaN" may become a number.
            var str = toByteString(jsValue);
            if (str.isEmpty()) {
                return jsValue;
            }
            isNaN = str.equals(PdfKey.of("NaN"));
        }
        var num = toDouble(jsValue);
        if (Double.isNaN(num) && !isNaN) {
            return jsValue;
        }
        return newNumber(num);
    }

}
