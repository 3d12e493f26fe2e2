package xss.it.pdf.render;

/**
 * The pixel dimensions of a decoded image.
 */
public record PdfImageSize(int width, int height) {

    /** {@code width / height}, the image's native aspect ratio (1 when either side is degenerate). */
    public float aspectRatio() {
        // A zero or negative side yields 1, never a division by zero or a negative ratio.
        return width > 0 && height > 0 ? (float) width / (float) height : 1f;
    }
}
