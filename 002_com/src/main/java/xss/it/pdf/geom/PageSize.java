package xss.it.pdf.geom;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * The size of a page, in PDF points (1/72 inch).
 *
 * <p>Common ISO, North-American paper, and envelope sizes are provided as
 * constants; portrait orientation is expressed by keeping
 * {@code widthPoints} &le; {@code heightPoints}.</p>
 *
 * <pre>{@code
 * PageSize a4 = PageSize.A4;
 * PageSize custom = PageSize.ofMillimetres(210, 148);
 * PageSize landscape = PageSize.A4.landscape();
 * }</pre>
 *
 * @param widthPoints  the page width, in points
 * @param heightPoints the page height, in points
 */

public record PageSize(float widthPoints, float heightPoints) {

    /**
     * Creates an arbitrary page size from absolute point dimensions.
     *
     * @param widthPoints  the page width in PDF points
     * @param heightPoints the page height in PDF points
     * @return the requested page size
     * @throws xss.it.pdf.exceptions.PdfArgumentException if either dimension is
     *                                                    zero or negative
     */
    public static PageSize of(float widthPoints, float heightPoints) {
        // of() does not round, unlike ofMillimetres() and ofInches().
        if (widthPoints <= 0 || heightPoints <= 0) {
            throw new PdfArgumentException("page dimensions must be positive");
        }
        // The record constructor itself does no validation. Only the factory methods reject zero
        // or negative dimensions.
        return new PageSize(widthPoints, heightPoints);
    }

    /**
     * Creates an arbitrary page size from millimetre dimensions and rounds the
     * resulting point coordinates to two decimals.
     *
     * @param widthMillimetres the page width in millimetres
     * @param heightMillimetres the page height in millimetres
     * @return the equivalent point-based page size
     * @throws xss.it.pdf.exceptions.PdfArgumentException if either dimension is
     *                                                    zero or negative
     */
    public static PageSize ofMillimetres(float widthMillimetres, float heightMillimetres) {
        if (widthMillimetres <= 0 || heightMillimetres <= 0) {
            throw new PdfArgumentException("page dimensions must be positive");
        }
        return fromMillimetres(widthMillimetres, heightMillimetres);
    }

    /**
     * Creates an arbitrary page size from inch dimensions and rounds the
     * resulting point coordinates to two decimals.
     *
     * @param widthInches the page width in inches
     * @param heightInches the page height in inches
     * @return the equivalent point-based page size
     * @throws xss.it.pdf.exceptions.PdfArgumentException if either dimension is
     *                                                    zero or negative
     */
    public static PageSize ofInches(float widthInches, float heightInches) {
        if (widthInches <= 0 || heightInches <= 0) {
            throw new PdfArgumentException("page dimensions must be positive");
        }
        return fromInches(widthInches, heightInches);
    }

    /**
     * Returns the size with its width and height swapped.
     *
     * @return the transposed page size
     */
    public PageSize landscape() {
        // Swaps without looking at the current orientation, so calling it on an already wide size
        // gives a tall one. A4 595.28×841.89 becomes 841.89×595.28.
        return new PageSize(heightPoints, widthPoints);
    }

    /**
     * Returns the size oriented with height at least as large as width.
     *
     * @return the portrait orientation of this size
     */
    public PageSize portrait() {
        // A square page counts as portrait and is returned unchanged.
        return heightPoints >= widthPoints ? this : landscape();
    }

    /**
     * @return {@code true} when the page is wider than it is high
     */
    public boolean isLandscape() {
        // Strictly wider, so a square page is not landscape.
        return widthPoints > heightPoints;
    }

    /**
     * Returns the page width in millimetres for caller-side inspection.
     *
     * @return width in millimetres
     */
    public float widthMillimetres() {
        // The stored points are rounded, so converting back is not exact. A4's 595.28 pt gives
        // about 210.0016 mm here, not 210.
        return widthPoints * 25.4f / 72f;
    }

    /**
     * Returns the page height in millimetres for caller-side inspection.
     *
     * @return height in millimetres
     */
    public float heightMillimetres() {
        return heightPoints * 25.4f / 72f;
    }

    /**
     * Does no validation. The public factories validate first, and the constants below pass
     * known-positive values.
     */
    private static PageSize fromMillimetres(float widthMillimetres, float heightMillimetres) {
        // A4: 210 × 72 / 25.4 = 595.2756 → 595.28 and 297 × 72 / 25.4 = 841.8898 → 841.89.
        return new PageSize(
            roundPoints(widthMillimetres * 72f / 25.4f),
            roundPoints(heightMillimetres * 72f / 25.4f));
    }

    private static PageSize fromInches(float widthInches, float heightInches) {
        // LETTER: 8.5 × 72 = 612 and 11 × 72 = 792, exact with no rounding needed.
        return new PageSize(roundPoints(widthInches * 72f), roundPoints(heightInches * 72f));
    }

    private static float roundPoints(double value) {
        // Multiplies by 100, rounds half up, then divides. 595.2756 → 59527.56 → 59528 → 595.28.
        // The float argument is widened to double first.
        return (float) (Math.round(value * 100d) / 100d);
    }

    // ISO A, B and C series (portrait, in millimetres).
    public static final PageSize A0 = fromMillimetres(841, 1189);
    /**
     * Static fields initialise in textual order. These work because the helper methods read no
     * static field, but a constant referring to one declared below it would see null.
     */
    public static final PageSize A1 = fromMillimetres(594, 841);
    public static final PageSize A2 = fromMillimetres(420, 594);
    public static final PageSize A3 = fromMillimetres(297, 420);
    public static final PageSize A4 = fromMillimetres(210, 297);
    public static final PageSize A5 = fromMillimetres(148, 210);
    public static final PageSize A6 = fromMillimetres(105, 148);
    public static final PageSize A7 = fromMillimetres(74, 105);
    public static final PageSize A8 = fromMillimetres(52, 74);
    public static final PageSize A9 = fromMillimetres(37, 52);
    public static final PageSize A10 = fromMillimetres(26, 37);

    public static final PageSize B0 = fromMillimetres(1000, 1414);
    public static final PageSize B1 = fromMillimetres(707, 1000);
    public static final PageSize B2 = fromMillimetres(500, 707);
    public static final PageSize B3 = fromMillimetres(353, 500);
    public static final PageSize B4 = fromMillimetres(250, 353);
    public static final PageSize B5 = fromMillimetres(176, 250);
    public static final PageSize B6 = fromMillimetres(125, 176);
    public static final PageSize B7 = fromMillimetres(88, 125);
    public static final PageSize B8 = fromMillimetres(62, 88);
    public static final PageSize B9 = fromMillimetres(44, 62);
    public static final PageSize B10 = fromMillimetres(31, 44);

    public static final PageSize C0 = fromMillimetres(917, 1297);
    public static final PageSize C1 = fromMillimetres(648, 917);
    public static final PageSize C2 = fromMillimetres(458, 648);
    public static final PageSize C3 = fromMillimetres(324, 458);
    public static final PageSize C4 = fromMillimetres(229, 324);
    public static final PageSize C5 = fromMillimetres(162, 229);
    public static final PageSize C6 = fromMillimetres(114, 162);
    public static final PageSize C7 = fromMillimetres(81, 114);
    public static final PageSize C8 = fromMillimetres(57, 81);
    public static final PageSize C9 = fromMillimetres(40, 57);
    public static final PageSize C10 = fromMillimetres(28, 40);

    // JIS B series (portrait, in millimetres).
    public static final PageSize JIS_B0 = fromMillimetres(1030, 1456);
    public static final PageSize JIS_B1 = fromMillimetres(728, 1030);
    public static final PageSize JIS_B2 = fromMillimetres(515, 728);
    public static final PageSize JIS_B3 = fromMillimetres(364, 515);
    public static final PageSize JIS_B4 = fromMillimetres(257, 364);
    public static final PageSize JIS_B5 = fromMillimetres(182, 257);
    public static final PageSize JIS_B6 = fromMillimetres(128, 182);

    // North-American paper formats (in inches).
    public static final PageSize LETTER = fromInches(8.5f, 11f);
    public static final PageSize LEGAL = fromInches(8.5f, 14f);
    public static final PageSize TABLOID = fromInches(11f, 17f);
    public static final PageSize EXECUTIVE = fromInches(7.25f, 10.5f);
    public static final PageSize STATEMENT = fromInches(5.5f, 8.5f);
    public static final PageSize FOLIO = fromInches(8.5f, 13f);
    public static final PageSize ANSI_C = fromInches(17f, 22f);
    public static final PageSize ANSI_D = fromInches(22f, 34f);
    public static final PageSize ANSI_E = fromInches(34f, 44f);

    // Envelopes (portrait).
    public static final PageSize ENVELOPE_DL = fromMillimetres(110, 220);
    public static final PageSize ENVELOPE_COMMERCIAL_10 = fromInches(4.125f, 9.5f);
    public static final PageSize ENVELOPE_MONARCH = fromInches(3.875f, 7.5f);
}
