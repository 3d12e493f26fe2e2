package xss.it.pdf.text;

import java.util.ArrayList;
import java.util.List;

import com.daldevo.it.pdf.FloatRect2;
import com.daldevo.it.pdf.Matrix;
import com.daldevo.it.pdf.PageAccess;
import com.daldevo.it.pdf.CorePage;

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

    /**
     * Lays out one page with {@code options}, turned as {@link PdfPage#extractText()} reads it:
     * so that most of its text runs left to right.
     */
    public static String text(PdfPage page, PdfLayoutOptions options) {
        if (page == null) {
            throw new PdfArgumentException("page must not be null");
        }
        if (options == null) {
            throw new PdfArgumentException("options must not be null");
        }
        List<PdfTextChar> displayed = page.chars();
        CorePage core = PageAccess.getPageGeometry(page);
        // The chars lie on the displayed page; they are moved onto the page as it is read.
        Matrix back = core.getDefaultTransform().invert().multiply(core.getReadingTransform());
        List<PdfTextChar> chars = new ArrayList<>();
        for (PdfTextChar c : displayed) {
            FloatRect2 box = back.transformRect(new FloatRect2(c.x(), c.y(), c.x() + c.width(), c.y() + c.height()));
            FloatRect2 ink = back.transformRect(new FloatRect2(c.inkX(), c.inkY(), c.inkX() + c.inkWidth(), c.inkY() + c.inkHeight()));
            chars.add(new PdfTextChar(c.unicode(), box.getLeft(), box.getBottom(), box.getWidth(), box.getHeight(),
                    ink.getLeft(), ink.getBottom(), ink.getWidth(), ink.getHeight()));
        }
        return PdfTextLayout.layoutLines(chars, options);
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
