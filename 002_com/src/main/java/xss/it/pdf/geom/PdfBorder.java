package xss.it.pdf.geom;

import xss.it.pdf.exceptions.PdfArgumentException;

/** A stroke around a rectangular area: a width and a {@link PdfColor}. */
public record PdfBorder(float width, PdfColor color) {
    /**
     * A single shared instance. Its zero width makes isVisible() false whatever the colour.
     */
    private static final PdfBorder noBorder = new PdfBorder(0, PdfColor.of(0, 0, 0));

    /**
     * Creates a rectangular border. Negative widths are clamped to zero so the
     * border is treated as invisible.
     *
     * @param width the stroke width in PDF points
     * @param color the border stroke colour
     * @return the requested border
     * @throws xss.it.pdf.exceptions.PdfArgumentException if {@code color} is
     *                                                    {@code null}
     */
    public static PdfBorder of(float width, PdfColor color) {
        if (color == null) {
            throw new PdfArgumentException("color must not be null");
        }
        // Only this factory clamps widths and rejects a null colour. The record constructor does
        // neither.
        return new PdfBorder(Math.max(0, width), color);
    }

    /**
     * Returns an invisible border.
     *
     * @return the invisible border
     */
    public static PdfBorder none() {
        return noBorder;
    }

    /**
     * @return whether the border has a positive width and a non-transparent colour
     */
    public boolean isVisible() {
        // Both conditions are needed: a wide but fully transparent border is invisible too.
        return width > 0 && color.alpha() > 0;
    }
}
