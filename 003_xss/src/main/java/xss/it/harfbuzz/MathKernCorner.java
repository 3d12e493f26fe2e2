/*
 * Lists the four kerning corners, sent to the engine as their ordinals.
 */
package xss.it.harfbuzz;

/**
 * The corner a math kerning entry applies to. The ordinal is the value passed
 * to the engine, so keep the order stable.
 */
public enum MathKernCorner {
    TOP_RIGHT, TOP_LEFT, BOTTOM_RIGHT, BOTTOM_LEFT;

    /**
     * TOP_RIGHT is 0 and BOTTOM_LEFT is 3.
     */
    int value() {
        return ordinal();
    }
}
