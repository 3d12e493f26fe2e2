package xss.it.pdf.script;

import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.script.spi.JsEngineConfig;
import xss.it.pdf.script.spi.JsEngineProvider;

/** Optional runtime configuration for document JavaScript. Immutable; every field has a default. */
public final class PdfScriptOptions {

    /**
     * One shared instance is enough because every field is final and each setter returns a new
     * copy. Its limits come from JsEngineConfig.DEFAULTS (50,000,000 instructions, depth 1000), so
     * both default sets stay in step.
     */
    private static final PdfScriptOptions DEFAULTS =
            new PdfScriptOptions(new PdfScriptHost() { },
                    null, JsEngineConfig.DEFAULTS.instructionBudget(), JsEngineConfig.DEFAULTS.maxStackDepth());

    private final PdfScriptHost host;
    private final JsEngineProvider engine; // null when no engine was bound
    private final long instructionBudget;
    private final int maxStackDepth;

    /**
     * Private, so instances come only from DEFAULTS and the checked setters. Host is never null
     * and both limits are at least 1.
     */
    private PdfScriptOptions(PdfScriptHost host, JsEngineProvider engine, long instructionBudget, int maxStackDepth) {
        this.host = host;
        this.engine = engine;
        this.instructionBudget = instructionBudget;
        this.maxStackDepth = maxStackDepth;
    }

    /** The defaults: a no-op host, no bound engine, and the {@link JsEngineConfig#DEFAULTS} limits. */
    public static PdfScriptOptions defaults() {
        return DEFAULTS;
    }

    /** Returns a copy with the given script host. */
    public PdfScriptOptions host(PdfScriptHost value) {
        if (value == null) {
            throw new PdfArgumentException("host must not be null");
        }
        // The receiver is unchanged; calling a setter without keeping its result drops the
        // setting.
        return new PdfScriptOptions(value, engine, instructionBudget, maxStackDepth);
    }

    /** Returns a copy bound to the given JavaScript engine. */
    public PdfScriptOptions engine(JsEngineProvider value) {
        if (value == null) {
            throw new PdfArgumentException("engine must not be null");
        }
        return new PdfScriptOptions(host, value, instructionBudget, maxStackDepth);
    }

    /** Returns a copy with the given instruction budget. */
    public PdfScriptOptions instructionBudget(long value) {
        // These are the same lower bounds JsEngineConfig checks, so any options value can build a
        // JsEngineConfig without throwing.
        if (value < 1L) {
            throw new PdfArgumentException("instructionBudget must be at least 1: " + value);
        }
        return new PdfScriptOptions(host, engine, value, maxStackDepth);
    }

    /** Returns a copy with the given maximum stack depth. */
    public PdfScriptOptions maxStackDepth(int value) {
        if (value < 1) {
            throw new PdfArgumentException("maxStackDepth must be at least 1: " + value);
        }
        return new PdfScriptOptions(host, engine, instructionBudget, value);
    }

    /** The configured script host. */
    public PdfScriptHost host() {
        return host;
    }

    /** The engine provider, or {@code null} when none was bound. */
    public JsEngineProvider engine() {
        // Null unless engine(...) was called, so callers must check before use.
        return engine;
    }

    /** The instruction budget. */
    public long instructionBudget() {
        return instructionBudget;
    }

    /** The maximum stack depth. */
    public int maxStackDepth() {
        return maxStackDepth;
    }
}
