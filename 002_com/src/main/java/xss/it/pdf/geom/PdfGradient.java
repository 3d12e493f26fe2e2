package xss.it.pdf.geom;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * A colour gradient: linear (axial) or radial interpolation between two colours.
 *
 * <pre>{@code
 * PdfGradient sky   = PdfGradient.vertical(PdfColor.of(0, 80, 160), PdfColor.of(200, 230, 255));
 * PdfGradient glow  = PdfGradient.radial(PdfColor.WHITE, PdfColor.of(40, 40, 160));
 * }</pre>
 */
public record PdfGradient(Type type, PdfColor from, PdfColor to, float angleDegrees) {

    /**
     * For LINEAR, angleDegrees gives the direction. The radial factory always sets it to 0.
     */
    public enum Type { LINEAR, RADIAL }

    /**
     * Creates a gradient. Validates arguments.
     *
     * @param type         the gradient geometry
     * @param from         colour at the start of the gradient (start for linear,
     *                      centre for radial)
     * @param to           colour at the end of the gradient
     * @param angleDegrees direction of a linear gradient in degrees
     */
    public PdfGradient {
        // angleDegrees is not validated, so any float, including NaN, is kept.
        if (type == null) {
            throw new PdfArgumentException("type must not be null");
        }
        if (from == null || to == null) {
            throw new PdfArgumentException("both gradient colours must be given");
        }
    }

    /** A linear gradient at 0 degrees. */
    public static PdfGradient linear(PdfColor from, PdfColor to) {
        return new PdfGradient(Type.LINEAR, from, to, 0f);
    }

    /**
     * A linear gradient at the supplied angle.
     *
     * @param from         the start colour
     * @param to           the end colour
     * @param angleDegrees direction in degrees
     * @return the requested linear gradient
     */
    public static PdfGradient linear(PdfColor from, PdfColor to, float angleDegrees) {
        return new PdfGradient(Type.LINEAR, from, to, angleDegrees);
    }

    /** A top-to-bottom linear gradient. */
    public static PdfGradient vertical(PdfColor top, PdfColor bottom) {
        // 90 degrees, with the top colour as `from`.
        return new PdfGradient(Type.LINEAR, top, bottom, 90f);
    }

    /** A centre-out radial gradient. */
    public static PdfGradient radial(PdfColor centre, PdfColor edge) {
        return new PdfGradient(Type.RADIAL, centre, edge, 0f);
    }

    /** The same gradient with its colour stops swapped. */
    public PdfGradient reversed() {
        // Keeps the type and angle and swaps only the colours.
        return new PdfGradient(type, to, from, angleDegrees);
    }
}
