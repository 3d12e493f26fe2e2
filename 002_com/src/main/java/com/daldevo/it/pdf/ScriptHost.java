package com.daldevo.it.pdf;

/**
 * Where a form session runs its scripts: the document runtime when scripting is available, or a
 * stand-in that runs nothing. Each script runs inside a scope that carries one event's state.
 */
public interface ScriptHost {

    /** Opens an event scope for one script run. */
    EventHandler newScope();

    /** Closes the scope that {@link #newScope} opened last. */
    void endScope(EventHandler scope);

    /** The document runtime, or {@code null} when scripts are not run. */
    JsRuntime getDocument();

    /** The runtime for a form session: a script runtime when the session can run scripts. */
    static ScriptHost create(FormManager manager) {
        return manager.isScriptingAvailable() ? new JsRuntime(manager) : new NoOpScope(manager);
    }

    /** Where and why a script failed. */
    record ErrorResult(int line, int column, Chars message) {}

    /** Holds one event scope open for a try-with-resources block. */
    final class JsSessionScope implements AutoCloseable {
        private final ScriptHost results;
        private final EventHandler handler;

        public JsSessionScope(ScriptHost results) {
            this.results = results;
            this.handler = results.newScope();
        }

        public EventHandler handler() {
            return handler;
        }

        @Override
        public void close() {
            results.endScope(handler);
        }
    }
}
