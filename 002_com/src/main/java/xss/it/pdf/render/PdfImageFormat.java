package xss.it.pdf.render;

import java.util.Locale;
import java.util.Optional;

/**
 * Supported image encodings for {@link PdfImage#write} and {@link PdfImage#encode}.
 */
public enum PdfImageFormat {

    /** PNG. */
    PNG("png"),

    /** JPEG. */
    JPEG("jpg"),

    /** WebP. */
    WEBP("webp"),

    /** AVIF. */
    AVIF("avif"),

    /** TIFF. Multi-page via {@link PdfImage#encodeTiff}. */
    TIFF("tif"),

    /** BMP. */
    BMP("bmp"),

    /** GIF. */
    GIF("gif");

    private final String extension;

    PdfImageFormat(final String extension) {
        this.extension = extension;
    }

    /** The canonical file extension, without the dot. */
    public String extension() {
        return extension;
    }

    /**
     * The image format a file name implies by its extension ("a.jpg", "page.PNG"), or empty when
     * the name is null or carries no recognised image extension.
     */
    public static Optional<PdfImageFormat> forFileName(final String fileName) {
        if (fileName == null) {
            return Optional.empty();
        }
        final int dot = fileName.lastIndexOf('.');
        // A name with no dot, or one ending in a dot, has no extension. A bare ".png" still
        // matches, since only the last dot counts.
        if (dot < 0 || dot == fileName.length() - 1) {
            return Optional.empty();
        }
        // Locale.ROOT keeps "GIF" and "TIF" folding to "gif" and "tif" even under a Turkish
        // default locale.
        return switch (fileName.substring(dot + 1).toLowerCase(Locale.ROOT)) {
            case "png" -> Optional.of(PNG);
            // Several spellings map to one format; extension() only ever gives the one set in the
            // constructor.
            case "jpg", "jpeg", "jpe" -> Optional.of(JPEG);
            case "webp" -> Optional.of(WEBP);
            case "avif" -> Optional.of(AVIF);
            case "tif", "tiff" -> Optional.of(TIFF);
            case "bmp" -> Optional.of(BMP);
            case "gif" -> Optional.of(GIF);
            default -> Optional.empty();
        };
    }
}
