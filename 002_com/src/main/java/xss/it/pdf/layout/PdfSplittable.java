package xss.it.pdf.layout;

/**
 * A {@link PdfContent} that can be broken across pages.
 *
 * <p>When a container does not fit, it is asked how much of it fits in the
 * space left, and what is left of it after that part has been drawn.</p>
 *
 * @see PdfContent
 */
public interface PdfSplittable extends PdfContent {

    /**
     * The height of the part of this container that fits into
     * {@code available} points, at the given width.
     *
     * @param style     the text settings in force at this point
     * @param width     the width the container will be drawn at
     * @param available the height left on the current page
     * @return the height of the part that fits
     */
    float splitHeight(PdfContentStyle style, float width, float available);

    /**
     * What is left of this container after its first {@code drawnHeight}
     * points.
     *
     * @param style       the text settings in force at this point
     * @param width       the width at which the previous part was drawn
     * @param drawnHeight how many points of the previous part were drawn
     * @return the rest
     */
    PdfContent remainder(PdfContentStyle style, float width, float drawnHeight);
}
