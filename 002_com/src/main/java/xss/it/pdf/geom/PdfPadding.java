package xss.it.pdf.geom;

/** Insets around a rectangular area, in points.
 *
 * @param top    the inset from the top edge
 * @param right  the inset from the right edge
 * @param bottom the inset from the bottom edge
 * @param left   the inset from the left edge
 */
public record PdfPadding(float top, float right, float bottom, float left) {

    /**
     * Creates padding with the same inset on every side.
     *
     * @param all the inset applied on all four sides
     * @return equal padding on every side
     */
    public static PdfPadding of(float all) {
        // Negative insets are not rejected, and they reduce the totals from horizontal() and
        // vertical().
        return new PdfPadding(all, all, all, all);
    }

    /**
     * Creates padding where the first value is top/bottom and the second is
     * left/right, matching common shorthand notation.
     *
     * @param vertical the inset applied to the top and bottom
     * @param horizontal the inset applied to the left and right
     * @return padding with the supplied vertical and horizontal insets
     */
    public static PdfPadding of(float vertical, float horizontal) {
        // The record order is top, right, bottom, left. of(10, 20) therefore gives top 10, right
        // 20, bottom 10, left 20.
        return new PdfPadding(vertical, horizontal, vertical, horizontal);
    }

    /**
     * Creates padding using explicit per-side values in CSS order.
     *
     * @param top the inset from the top edge
     * @param right the inset from the right edge
     * @param bottom the inset from the bottom edge
     * @param left the inset from the left edge
     * @return padding with the supplied inset on each side
     */
    public static PdfPadding of(float top, float right, float bottom, float left) {
        return new PdfPadding(top, right, bottom, left);
    }

    /**
     * @return the combined left and right inset
     */
    public float horizontal() {
        // For of(10, 20) this is 40.
        return left + right;
    }

    /**
     * @return the combined top and bottom inset
     */
    public float vertical() {
        return top + bottom;
    }
}
