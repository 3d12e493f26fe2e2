package com.daldevo.it.pdf;

/**
 * Installation point for the hook implementation.
 */
public final class HookHolder {

    public interface Hook {
    }

    private static Hook hook;

    /**
     * Replaces any earlier hook; null leaves no hook installed.
     */
    public static void setHook(Hook implementation) {
        hook = implementation;
    }
}
