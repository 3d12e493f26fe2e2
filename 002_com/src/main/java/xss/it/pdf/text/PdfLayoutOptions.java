package xss.it.pdf.text;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * Immutable: each setter returns a new instance and leaves the receiver unchanged, so callers must
 * keep the returned value.
 */
public final class PdfLayoutOptions {

    /** Which coordinates the result is reported in. */
    public enum Origin {
        PAGE,
        INK
    }

    private final Origin origin;
    private final float cellWidth;

    private PdfLayoutOptions(Origin origin, float cellWidth) {
        this.origin = origin;
        this.cellWidth = cellWidth;
    }

    /** The default options: PAGE origin and a cell width of zero. */
    public static PdfLayoutOptions defaults() {
        return new PdfLayoutOptions(Origin.PAGE, 0f);
    }

    /**
     * Sets the coordinate space of the result.
     *
     * @param origin the space
     * @return the options
     * @throws xss.it.pdf.exceptions.PdfArgumentException when the origin is {@code null}
     */
    public PdfLayoutOptions origin(Origin origin) {
        if (origin == null) {
            throw new PdfArgumentException("origin must not be null");
        }
        return new PdfLayoutOptions(origin, cellWidth);
    }

    /**
     * Sets the cell width.
     *
     * @param points the width in points
     * @return the options
     * @throws xss.it.pdf.exceptions.PdfArgumentException for a negative or
     *         non-finite width
     */
    public PdfLayoutOptions cellWidth(float points) {
        // The finite check comes first because NaN < 0 is false and would slip past the sign
        // check. Zero is allowed and is the default.
        if (!Float.isFinite(points) || points < 0) {
            throw new PdfArgumentException("cellWidth must be a finite, non-negative number of points, was "
                    + points);
        }
        return new PdfLayoutOptions(origin, points);
    }

    /** Returns the coordinate space of the result. */
    public Origin origin() {
        return origin;
    }

    /** Returns the cell width in points. */
    public float cellWidth() {
        return cellWidth;
    }
}
