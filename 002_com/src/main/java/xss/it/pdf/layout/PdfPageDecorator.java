package xss.it.pdf.layout;

import xss.it.pdf.render.PdfPage;

/**
 * Callback that paints the header or footer band of a page a flow fills.
 *
 * <p>The decorator draws inside {@link PdfPageContext#band()}; a
 * {@code page x of y} footer reads {@link PdfPageContext#pageNumber()} and
 * {@link PdfPageContext#pageCount()}.</p>
 */
@FunctionalInterface
public interface PdfPageDecorator {

    /**
     * Paints the band of one page.
     *
     * @param page    the page being painted
     * @param context the page's number and band
     */
    void paint(PdfPage page, PdfPageContext context);
}
