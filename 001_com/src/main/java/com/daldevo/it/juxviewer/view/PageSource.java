package com.daldevo.it.juxviewer.view;

import java.util.List;

/**
 * The rendering back end behind the viewer.
 *
 * <p>A source owns one open document and answers every per-page question the
 * viewer asks: how big a page is, what it looks like on screen or on a printer,
 * and where its text, links and bookmarks are. The viewer never touches a
 * document format directly, so any backend can drive it by handing in a
 * different implementation of this interface.
 *
 * <h2>Threading</h2>
 * Callers read one source from several threads at once (page renders, text,
 * links, thumbnails, printing) and never close it while a call is still running.
 */
public interface PageSource extends AutoCloseable {

    /** Number of pages in the document. */
    int pageCount();

    /** Natural page width in points. */
    double pageWidth(int index);

    /** Natural page height in points. */
    double pageHeight(int index);

    /** Rasterise a whole page to BGRA pixels of {@code widthPx} by {@code heightPx}. */
    PageBitmap render(int index, int widthPx, int heightPx);

    /**
     * Rasterise only a sub-rectangle of the page, for high-zoom detail.
     *
     * @param x      left edge of the region within the page, in points.
     * @param y      top edge of the region within the page, in points.
     * @param w      region width in points.
     * @param h      region height in points.
     * @param wPx    output width in pixels.
     * @param hPx    output height in pixels.
     */
    PageBitmap renderRegion(int index, double x, double y, double w, double h, int wPx, int hPx);

    /** Every glyph in reading order, for the text layer, selection and search. */
    List<TextChar> chars(int index);

    /** Hit-areas wrapping clickable link-annotations. */
    List<LinkArea> links(int index);

    /** The document bookmark tree, top-level entries first. */
    List<OutlineItem> outline();

    /** The page's own printed numbering label (e.g. {@code "iv"}); default none. */
    default String pageLabel(int index) { return null; }

    /** Whether copying text is permitted. Default {@code true} if the source doesn't say. */
    default boolean allowsCopy()  { return true; }

    /** Whether printing is permitted. Default {@code true} if the source doesn't say. */
    default boolean allowsPrint() { return true; }

    /**
     * Whether a print job may use the full print resolution — high-quality printing.
     * An embedder can return {@code false} to always print at the reduced resolution.
     * Default {@code true}.
     */
    default boolean printHighQuality() { return true; }

    /** Release the underlying document. Must not run while pages are being fetched. */
    @Override
    void close();
}
