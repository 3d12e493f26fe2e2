package com.daldevo.it.pdf;

/**
 * Base class for patterns.
 */
public abstract class BasePattern {
    /**
     * The two pattern families a BasePattern subclass can belong to.
     */
    public enum Kind {
        TILING,
        SHADING
    }
}
