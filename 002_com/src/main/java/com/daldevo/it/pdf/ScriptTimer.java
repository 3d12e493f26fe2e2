package com.daldevo.it.pdf;

/**
 * A timer that {@code app.setInterval} or {@code app.setTimeOut} started. The host's timer calls
 * back each time it elapses, and the timer's script then runs in an event scope of its own; a
 * one-shot timer stops itself before it runs.
 */
public final class ScriptTimer {

    private final JsRuntime runtime;
    private final Chars script;
    private final boolean repeating;
    /** The host's id for this timer, which is also how scripts name the interval. */
    private final int interval;
    private boolean stopped;

    ScriptTimer(JsRuntime runtime, Chars script, int millis, boolean repeating) {
        this.runtime = runtime;
        this.script = script;
        this.repeating = repeating;
        Callbacks.Handler host = runtime.getHandler();
        this.interval = host != null ? host.setTimer(millis, id -> fire()) : 0;
    }

    public int getInterval() {
        return interval;
    }

    /** Cancels the host's timer; later callbacks are ignored. */
    void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        Callbacks.Handler host = runtime.getHandler();
        if (host != null) {
            host.killTimer(interval);
        }
    }

    private void fire() {
        if (stopped) {
            return;
        }
        if (!repeating) {
            stop();
        }
        try (var scope = new ScriptHost.JsSessionScope(runtime)) {
            scope.handler().onExternalExec();
            scope.handler().execute(script);
        }
    }
}
