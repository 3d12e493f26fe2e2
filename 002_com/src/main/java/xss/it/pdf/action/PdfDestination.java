package xss.it.pdf.action;

/**
 * A destination within a PDF document: a page index, the requested view type and its
 * parameters. A parameter that is not given is {@code NaN}.
 */
public record PdfDestination(int pageIndex, Fit fit,
                             float left, float top, float right, float bottom,
                             float zoom) {

    /**
     * The type of view a destination requests.
     */
    public enum Fit {
        UNKNOWN,
        XYZ,
        FIT,
        FIT_HORIZONTAL,
        FIT_VERTICAL,
        FIT_RECTANGLE,
        FIT_BOUNDING_BOX,
        FIT_BOUNDING_BOX_HORIZONTAL,
        FIT_BOUNDING_BOX_VERTICAL
    }

    public static PdfDestination toPage(int pageIndex) {
        // A plain page destination: a FIT view with every coordinate and the zoom NaN, so every
        // has method returns false.
        return new PdfDestination(pageIndex, Fit.FIT, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    }

    public boolean hasLeft() {
        return !Float.isNaN(left);
    }

    public boolean hasTop() {
        return !Float.isNaN(top);
    }

    public boolean hasRight() {
        return !Float.isNaN(right);
    }

    public boolean hasBottom() {
        return !Float.isNaN(bottom);
    }

    public boolean hasZoom() {
        // Unlike the coordinates, a zoom of 0 or below also counts as absent.
        return !Float.isNaN(zoom) && zoom > 0f;
    }

    /**
     * {@code false} when the page index is negative.
     */
    public boolean resolved() {
        return pageIndex >= 0;
    }
}
