package xss.it.pdf.layout;

import xss.it.pdf.geom.PdfRect;

/**
 * What a decorator knows about the page it is painting: which page it is, how
 * many there are, and where it may draw.
 *
 * @param pageNumber 1 based number of the page being painted
 * @param pageCount  total number of pages
 * @param band       the header or footer band being painted, in page
 *                   coordinates
 */
public record PdfPageContext(int pageNumber, int pageCount, PdfRect band) {

    /**
     * Whether this is the first page.
     *
     * @return {@code true} for page 1
     */
    public boolean isFirst() {
        // Page numbers are 1 based, so the first page is 1, not 0.
        return pageNumber == 1;
    }

    /**
     * Whether this is the last page.
     *
     * @return {@code true} for the final page
     */
    public boolean isLast() {
        // With pageCount 1, isFirst() and isLast() are both true. A pageNumber that never equals
        // pageCount is never last.
        return pageNumber == pageCount;
    }
}
