package xss.it.pdf.geom;

/** Per-corner border-radii for a rounded rectangle, in points. Zero means a square corner. */
public record PdfCorners(float topLeft, float topRight, float bottomRight, float bottomLeft) {
    /**
     * A single shared instance. Records are immutable, so sharing is harmless.
     */
    private static final PdfCorners zero = new PdfCorners(0, 0, 0, 0);

    /** All four corners square. */
    public static PdfCorners square() {
        return zero;
    }

    /** A single radius applied to every corner. */
    public static PdfCorners of(float all) {
        return new PdfCorners(all, all, all, all);
    }

    /** Independent radii for each corner, in CSS order: top-left, top-right, bottom-right, bottom-left. */
    public static PdfCorners of(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        // The parameter order matches the record component order, so the values are passed
        // straight through.
        return new PdfCorners(topLeft, topRight, bottomRight, bottomLeft);
    }

    /** @return whether any corner is rounded */
    public boolean isRounded() {
        // Negative radii are accepted and count as square here.
        return topLeft > 0 || topRight > 0 || bottomRight > 0 || bottomLeft > 0;
    }
}
