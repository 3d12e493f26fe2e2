package xss.it.pdf.geom;

/**
 * An immutable rectangle in PDF space, {@code (x, y)} being the top-left
 * corner, in points.
 *
 * @param x      left edge in points
 * @param y      top edge in points
 * @param width  width in points
 * @param height height in points
 */
public record PdfRect(float x, float y, float width, float height) {

    /**
     * Right edge in points.
     *
     * @return {@code x + width}
     */
    public float right() {
        // Not clamped: a negative width gives a right edge left of x. For example, x 10 and width
        // 20 give 30.
        return x + width;
    }

    /**
     * Bottom edge in points.
     *
     * @return {@code y + height}
     */
    public float bottom() {
        // Not clamped, like right(). For example, y 50 and height 25 give 75.
        return y + height;
    }

    /**
     * This rectangle inset on each side by the given {@link PdfPadding}.
     *
     * @param padding the insets
     * @return the content rectangle
     */
    public PdfRect inset(PdfPadding padding) {
        // A null padding returns this same instance, not a new rectangle.
        if (padding == null) {
            return this;
        }
        // Only the size is clamped at zero, not the position. Padding wider than the box still
        // shifts x by padding.left() and leaves width 0. For example, width 10 with
        // padding.horizontal() 30 gives width 0.
        return new PdfRect(x + padding.left(), y + padding.top(),
                Math.max(0f, width - padding.horizontal()),
                Math.max(0f, height - padding.vertical()));
    }

    /**
     * This rectangle inset on every side by the same amount.
     *
     * @param all the inset in points
     * @return the content rectangle
     */
    public PdfRect inset(float all) {
        return inset(PdfPadding.of(all));
    }

    /**
     * This rectangle moved by the given offset.
     *
     * @param dx horizontal offset
     * @param dy vertical offset
     * @return the shifted rectangle
     */
    public PdfRect translate(float dx, float dy) {
        return new PdfRect(x + dx, y + dy, width, height);
    }

    /**
     * The top strip of this rectangle, {@code amount} points high, at full
     * width.
     *
     * @param amount the strip height in points
     * @return the band rectangle
     */
    public PdfRect takeTop(float amount) {
        // The amount is clamped to the range 0 to height. On a height of 100, takeTop(-5) has
        // height 0 and takeTop(500) has height 100.
        return new PdfRect(x, y, width, Math.min(Math.max(0f, amount), height));
    }

    /**
     * This rectangle with its top {@code amount} points removed.
     *
     * @param amount the strip height in points, removed from the top
     * @return the rectangle below the removed strip
     */
    public PdfRect dropTop(float amount) {
        // Uses the same clamp as takeTop, so takeTop(a) and dropTop(a) together tile the
        // rectangle. For example, height 100 and amount 30 give a strip of 30 and a rest at y + 30
        // with height 70.
        float removed = Math.min(Math.max(0f, amount), height);
        return new PdfRect(x, y + removed, width, height - removed);
    }

    /**
     * This rectangle with a new height, kept flush with the top: {@code y}
     * stays put. A negative height becomes zero.
     *
     * @param newHeight the height in points
     * @return the rectangle
     */
    public PdfRect withHeight(float newHeight) {
        // x, y and width stay unchanged, so the top edge does not move.
        return new PdfRect(x, y, width, Math.max(0f, newHeight));
    }

    /**
     * Whether this rectangle has no area.
     *
     * @return {@code true} if width or height is not positive
     */
    public boolean isEmpty() {
        return width <= 0f || height <= 0f;
    }
}
