/*
 * Lists the compositing modes in engine order and maps raw engine values back to constants.
 */
package xss.it.harfbuzz;

/** The compositing mode a color-font group is composited with. The ordinal is
 *  the engine's value, so keep the order stable. */
public enum PaintCompositeMode {
    CLEAR, SRC, DEST, SRC_OVER, DEST_OVER, SRC_IN, DEST_IN, SRC_OUT, DEST_OUT,
    SRC_ATOP, DEST_ATOP, XOR, PLUS, SCREEN, OVERLAY, DARKEN, LIGHTEN, COLOR_DODGE,
    COLOR_BURN, HARD_LIGHT, SOFT_LIGHT, DIFFERENCE, EXCLUSION, MULTIPLY,
    HSL_HUE, HSL_SATURATION, HSL_COLOR, HSL_LUMINOSITY;

    /**
     * Cached once because values() returns a fresh array on each call.
     */
    private static final PaintCompositeMode[] MODES = values();

    /** The mode for an engine value; {@link #CLEAR} when out of range. */
    static PaintCompositeMode fromIndex(int i) {
        // Out-of-range input falls back instead of throwing; e.g. 3 gives SRC_OVER, while -1 or 28
        // give CLEAR.
        return (i >= 0 && i < MODES.length) ? MODES[i] : CLEAR;
    }
}
