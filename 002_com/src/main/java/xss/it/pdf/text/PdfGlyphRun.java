package xss.it.pdf.text;

import java.util.HashSet;
import java.util.Set;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * Immutable: every array is cloned on the way in and on the way out, so neither the caller nor a
 * reader can change a built run.
 */
public final class PdfGlyphRun {

    private final String text;
    private final int[] glyphs;
    private final float[] advances;
    private final float[] xOffsets;
    private final float[] yOffsets;
    private final int[] clusterStarts;
    private final int[] clusterEnds;
    private final boolean[] rightToLeft;

    /**
     * Private so that every run goes through of, which validates the arrays before they are stored
     * here.
     */
    private PdfGlyphRun(String text, int[] glyphs, float[] advances, float[] xOffsets,
                        float[] yOffsets, int[] clusterStarts, int[] clusterEnds,
                        boolean[] rightToLeft) {
        this.text = text;
        // Defensive copies of the caller's arrays.
        this.glyphs = glyphs.clone();
        this.advances = advances.clone();
        this.xOffsets = xOffsets.clone();
        this.yOffsets = yOffsets.clone();
        this.clusterStarts = clusterStarts.clone();
        this.clusterEnds = clusterEnds.clone();
        this.rightToLeft = rightToLeft.clone();
    }

    /**
     * Creates a run whose glyphs may be offset from their pen position.
     * {@link #of(String, int[], float[], int[], int[])} creates one without offsets.
     *
     * <p>The run records what was passed in; it does not adjust any glyph itself.</p>
     *
     * @param text        the text
     * @param glyphs      the shaped glyph ids
     * @param advances    the pen advance after each glyph, in text points
     * @param xOffsets    each glyph's shift from its pen position, in text points
     * @param yOffsets    each glyph's shift from the baseline, in text points
     * @param clusterStarts the text index each glyph came from
     * @param clusterEnds   one past the last text index each glyph came from
     * @param rightToLeft   {@code true} for each glyph of a right to left run
     * @throws xss.it.pdf.exceptions.PdfArgumentException when any argument is
     *         {@code null}, any array is the wrong length, a glyph index is
     *         negative, a cluster is not a valid range of the text, an advance or
     *         offset is not finite, or the glyphs of a cluster are not adjacent
     */
    public static PdfGlyphRun of(String text, int[] glyphs, float[] advances,
                                 float[] xOffsets, float[] yOffsets, int[] clusterStarts,
                                 int[] clusterEnds, boolean[] rightToLeft) {
        if (text == null || glyphs == null || advances == null || xOffsets == null
                || yOffsets == null || clusterStarts == null || clusterEnds == null
                || rightToLeft == null) {
            throw new PdfArgumentException("no argument may be null");
        }
        // The glyph count sets the length every other per-glyph array must match. Zero glyphs is
        // allowed.
        int n = glyphs.length;
        if (advances.length != n || xOffsets.length != n || yOffsets.length != n
                || clusterStarts.length != n || clusterEnds.length != n
                || rightToLeft.length != n) {
            throw new PdfArgumentException(
                    "every per-glyph array must have one entry per glyph (" + n + ")");
        }
        for (int i = 0; i < n; i++) {
            if (glyphs[i] < 0) {
                throw new PdfArgumentException("glyph " + i + " has a negative index: " + glyphs[i]);
            }
            // A cluster is the half-open range [start, end) of the text. It may be empty (start ==
            // end) and may sit at the very end of the text.
            if (clusterStarts[i] < 0 || clusterEnds[i] > text.length()
                    || clusterEnds[i] < clusterStarts[i]) {
                throw new PdfArgumentException("glyph " + i + "'s cluster ["
                        + clusterStarts[i] + ", " + clusterEnds[i]
                        + ") is not a range of the text, length " + text.length());
            }
            // Finite values only, so no single advance or offset is NaN or infinite.
            if (!Float.isFinite(advances[i]) || !Float.isFinite(xOffsets[i])
                    || !Float.isFinite(yOffsets[i])) {
                throw new PdfArgumentException("glyph " + i + " has a non-finite advance or offset");
            }
        }

        // Glyphs of one cluster are adjacent in shaped order: once a run of equal
        // starts ends, that start may not appear again.
        Set<Integer> finished = new HashSet<>();
        // Only starts are compared; ends are not. Starts 0, 0, 2, 0 fail at index 3, because start
        // 0 was finished at index 2 and then appears again. With fewer than two glyphs the loop
        // never runs.
        for (int i = 1; i < n; i++) {
            if (clusterStarts[i] == clusterStarts[i - 1]) {
                continue;
            }
            finished.add(clusterStarts[i - 1]);
            if (finished.contains(clusterStarts[i])) {
                throw new PdfArgumentException("the glyphs of the cluster at "
                        + clusterStarts[i] + " are not next to each other");
            }
        }
        return new PdfGlyphRun(text, glyphs, advances, xOffsets, yOffsets,
                clusterStarts, clusterEnds, rightToLeft);
    }

    /**
     * Creates a run with no glyph offsets: every glyph sits exactly where the
     * advances put its pen, and every glyph is left to right.
     *
     * @param text        the text
     * @param glyphs      the shaped glyph ids
     * @param advances    the pen advance after each glyph, in text points
     * @param clusterStarts the text index each glyph came from
     * @param clusterEnds   one past the last text index each glyph came from
     * @throws xss.it.pdf.exceptions.PdfArgumentException on the same terms as
     *         {@link #of}
     */
    public static PdfGlyphRun of(String text, int[] glyphs, float[] advances,
                                 int[] clusterStarts, int[] clusterEnds) {
        // Checked here because glyphs.length is read before the full of runs its own null checks.
        if (glyphs == null) {
            throw new PdfArgumentException("glyphs must not be null");
        }
        int n = glyphs.length;
        // Zero offsets and an all-false rightToLeft array mean no shift and left to right for
        // every glyph.
        return of(text, glyphs, advances, new float[n], new float[n],
                clusterStarts, clusterEnds, new boolean[n]); // validates the rest
    }

    /** Returns the text the run draws, unchanged. */
    public String text() {
        return text;
    }

    /** Returns the number of glyphs. */
    public int size() {
        return glyphs.length;
    }

    /** Returns the shaped glyph ids, in shaped order. */
    public int[] glyphs() {
        return glyphs.clone();
    }

    /** Returns the pen advance after each glyph, in text points; every value is finite. */
    public float[] advances() {
        return advances.clone();
    }

    /** Returns each glyph's x shift from its pen position, in text points. */
    public float[] xOffsets() {
        return xOffsets.clone();
    }

    /** Returns each glyph's y shift from the baseline, in text points. */
    public float[] yOffsets() {
        return yOffsets.clone();
    }

    /**
     * Returns the text index each glyph came from. {@code text().substring(
     * clusterStarts[i], clusterEnds[i])} is glyph {@code i}'s share of the text.
     */
    public int[] clusterStarts() {
        return clusterStarts.clone();
    }

    /** Returns one past the last text index each glyph came from. */
    public int[] clusterEnds() {
        return clusterEnds.clone();
    }

    /** Returns whether each glyph points right to left. */
    public boolean[] rightToLeft() {
        return rightToLeft.clone();
    }

    /**
     * Returns the run's pen advance in text points.
     *
     * @return the sum of the advances
     */
    public float width() {
        // An empty run has width 0. Negative advances are accepted by of, so the sum can shrink.
        float width = 0;
        for (float advance : advances) {
            width += advance;
        }
        return width;
    }
}
