package xss.it.pdf.script.spi;

import xss.it.pdf.exceptions.PdfArgumentException;

/** Engine limits handed to {@link JsEngineProvider#newEngine(JsEngineConfig)}. */
public record JsEngineConfig(long instructionBudget, int maxStackDepth) {

    /** Default script limits. */
    public static final JsEngineConfig DEFAULTS = new JsEngineConfig(50_000_000L, 1000);

    /** @throws PdfArgumentException if {@code instructionBudget} is less than one or {@code maxStackDepth} is less than one */
    public JsEngineConfig {
        // These match the PdfScriptOptions setter checks, so no record holds a zero or negative
        // limit. DEFAULTS (50,000,000 and 1000) passes both.
        if (instructionBudget < 1L) {
            throw new PdfArgumentException("instructionBudget must be at least 1: " + instructionBudget);
        }
        if (maxStackDepth < 1) {
            throw new PdfArgumentException("maxStackDepth must be at least 1: " + maxStackDepth);
        }
    }

    /** The instruction budget. */
    @Override public long instructionBudget() { return instructionBudget; }

    /** The maximum stack depth. */
    @Override public int maxStackDepth() { return maxStackDepth; }
}
