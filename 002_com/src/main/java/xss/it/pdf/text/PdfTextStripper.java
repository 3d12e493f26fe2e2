package xss.it.pdf.text;

import java.util.List;

import xss.it.pdf.PdfDocument;
import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.render.PdfPage;

/**
 * Extracts page text with its whitespace (spaces and line breaks)
 * reconstructed from the glyph positions.
 */
public final class PdfTextStripper {

    private PdfTextStripper() {
    }

    /** Lays out every page with {@link PdfLayoutOptions#defaults() default} options. */
    public static String text(PdfDocument document) {
        return text(document, PdfLayoutOptions.defaults());
    }

    /**
     * Lays out every page, pages joined by a form-feed ({@code \f}) character.
     *
     * @throws PdfArgumentException if {@code document} or {@code options} is {@code null}
     */
    public static String text(PdfDocument document, PdfLayoutOptions options) {
        if (document == null) {
            throw new PdfArgumentException("document must not be null");
        }
        return text(document, 0, document.pageCount(), options);
    }

    /**
     * Lays out a slice of pages with {@link PdfLayoutOptions#defaults() default} options.
     *
     * @throws PdfArgumentException if {@code document} is {@code null} or the range is invalid
     */
    public static String text(PdfDocument document, int from, int toExclusive) {
        return text(document, from, toExclusive, PdfLayoutOptions.defaults());
    }

    /**
     * Lays out a slice of pages, pages joined by a form-feed ({@code \f}) character.
     *
     * @throws PdfArgumentException if {@code document} or {@code options} is {@code null},
     *     or the range is outside {@code 0 <= from <= toExclusive <= pageCount}
     */
    public static String text(PdfDocument document, int from, int toExclusive, PdfLayoutOptions options) {
        if (document == null) {
            throw new PdfArgumentException("document must not be null");
        }
        if (options == null) {
            throw new PdfArgumentException("options must not be null");
        }
        if (from < 0 || toExclusive > document.pageCount() || from > toExclusive) {
            throw new PdfArgumentException("page range " + from + ".." + toExclusive
                    + " is outside a document of " + document.pageCount() + " pages");
        }
        StringBuilder out = new StringBuilder();
        for (int page = from; page < toExclusive; page++) {
            if (page > from) {
                out.append('\f');
            }
            out.append(text(document.page(page), options));
        }
        return out.toString();
    }

    /** Lays out one page with {@link PdfLayoutOptions#defaults() default} options. */
    public static String text(PdfPage page) {
        return text(page, PdfLayoutOptions.defaults());
    }

    /** Lays out one page with {@code options}. */
    public static String text(PdfPage page, PdfLayoutOptions options) {
        if (page == null) {
            throw new PdfArgumentException("page must not be null");
        }
        if (options == null) {
            throw new PdfArgumentException("options must not be null");
        }
        return PdfTextLayout.layoutLines(page.chars(), options);
    }

    /**
     * Lays out an arbitrary list of {@code chars}.
     *
     * @throws PdfArgumentException if {@code chars} or {@code options} is {@code null}
     */
    public static String text(List<PdfTextChar> chars, PdfLayoutOptions options) {
        if (chars == null) {
            throw new PdfArgumentException("chars must not be null");
        }
        if (options == null) {
            throw new PdfArgumentException("options must not be null");
        }
        return PdfTextLayout.layoutLines(chars, options);
    }
}
