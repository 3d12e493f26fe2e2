/*
 * Immutable value describing one piece of a stretched math glyph: which glyph it is, the connector
 * lengths at its start and end, its full advance, and whether it may be repeated when the assembly
 * is extended.
 */
package xss.it.harfbuzz;

/**
 * One part of a {@link MathGlyphAssembly}: a glyph plus its start/end connector
 * lengths, its full advance, and whether it is a repeatable extender.
 */
public final class MathGlyphPart {

    private final int glyph;
    private final int startConnectorLength;
    private final int endConnectorLength;
    private final int fullAdvance;
    /**
     * True marks a part that can be repeated to lengthen the assembly.
     */
    private final boolean extender;

    MathGlyphPart(int glyph, int startConnectorLength, int endConnectorLength, int fullAdvance, boolean extender) {
        this.glyph = glyph;
        this.startConnectorLength = startConnectorLength;
        this.endConnectorLength = endConnectorLength;
        this.fullAdvance = fullAdvance;
        this.extender = extender;
    }

    public int glyph() {
        return glyph;
    }

    public int startConnectorLength() {
        return startConnectorLength;
    }

    public int endConnectorLength() {
        return endConnectorLength;
    }

    public int fullAdvance() {
        return fullAdvance;
    }

    public boolean isExtender() {
        return extender;
    }

    @Override
    public String toString() {
        // The extender marker is appended only when the flag is set; otherwise the text ends after
        // the advance.
        return "MathGlyphPart[glyph=" + glyph
                + ", start=" + startConnectorLength
                + ", end=" + endConnectorLength
                + ", advance=" + fullAdvance
                + (extender ? ", extender" : "") + "]";
    }
}
