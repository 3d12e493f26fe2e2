package com.daldevo.it.pdf;

/** Assertion helpers in CHECK/DCHECK/NOTREACHED style. */
public final class Check {
    /**
     * Throws {@link IllegalStateException} when {@code condition} is false.
     */
    public static void check(boolean condition) {
        if (!condition) {
            // An unchecked exception, so callers need no throws clause.
            throw new IllegalStateException("CHECK failed.");
        }
    }

    /**
     * Throws {@link IllegalStateException} when {@code condition} is false (debug-only invariant; always checked here).
     */
    public static void dcheck(boolean condition) {
        if (!condition) {
            // Behaves like check apart from the message and runs in every build.
            throw new IllegalStateException("DCHECK failed.");
        }
    }

    /**
     * An {@link IllegalStateException} signalling unreachable code.
     */
    public static IllegalStateException notReachedError() {
        // Returned rather than thrown, so a method can end in throw Check.notReachedError() with
        // no trailing return.
        return new IllegalStateException("NOTREACHED.");
    }
}
