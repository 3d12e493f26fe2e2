/*
 * Maps gradient extend modes to their engine values, both ways.
 */
package xss.it.harfbuzz;

/** How a color-font gradient extends past its stop range. */
public enum PaintExtend {
    /** Clamp each color to the first/last stop. */
    PAD(0),
    /** Tile the gradient. */
    REPEAT(1),
    /** Tile the gradient, mirrored at each repetition boundary. */
    REFLECT(2);

    private final int value;

    PaintExtend(int value) {
        this.value = value;
    }

    int value() {
        return value;
    }

    /** The mode for an engine value; {@link #PAD} when unknown. */
    static PaintExtend fromValue(int extend) {
        // Linear scan over the three constants, matching on the stored value rather than the
        // ordinal.
        for (PaintExtend candidate : values()) {
            if (candidate.value == extend) {
                return candidate;
            }
        }
        // Unknown values degrade to PAD; e.g. 7 returns PAD instead of failing.
        return PAD;
    }
}
