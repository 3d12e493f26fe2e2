package xss.it.pdf.layout;

import xss.it.pdf.render.PdfPage;

/**
 * An element that occupies a box on the page.
 *
 * <p>Every content element — the leaves and the containers alike — implements
 * this one contract: it can be measured, and it can draw itself into a given
 * rectangle. Containers therefore hold {@code PdfContent} children and never
 * need to know what they are.</p>
 *
 * <h2>Measurement is two-phase</h2>
 * <p>A paragraph's height depends on the width it is given, so height is
 * always asked <b>with</b> a width.</p>
 *
 * <h2>Everything is in points</h2>
 * <p>Sizes in, sizes out.</p>
 *
 * @see PdfSize
 */
public interface PdfContent {

    /**
     * The natural width of this element.
     *
     * @param style the text settings in force at this point
     * @return the width in points, including this element's own padding
     */
    float measureWidth(PdfContentStyle style);

    /**
     * The height this element needs when drawn at the given width.
     *
     * @param style the text settings in force at this point
     * @param width the width the element will be drawn at
     * @return the height in points, including this element's own padding
     */
    float measureHeight(PdfContentStyle style, float width);

    /**
     * Draws this element into the given box.
     *
     * <p>{@code width} and {@code height} are the size the parent decided on.</p>
     *
     * @param page   the page to draw on
     * @param style  the text settings in force at this point
     * @param x      horizontal position of the box, in points
     * @param y      vertical position of the box, in points
     * @param width  the width given by the parent
     * @param height the height given by the parent
     */
    void draw(PdfPage page, PdfContentStyle style, float x, float y, float width, float height);
}
