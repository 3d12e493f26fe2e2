package xss.it.pdf.text;

import java.util.List;

import xss.it.pdf.geom.PdfRect;

public record PdfTextLink(String url, int startChar, int charCount, List<PdfRect> rects) {
    /**
     * List.copyOf makes rects an unmodifiable copy and throws a NullPointerException for a null
     * list or a null entry. The other components are not checked.
     */
    public PdfTextLink { rects = List.copyOf(rects); }

    /** Returns the destination URL. */
    public String url() {
        return url;
    }

    /** Index of the first character covered. */
    public int startChar() {
        return startChar;
    }

    /** Number of characters covered. */
    public int charCount() {
        return charCount;
    }

    /** The rectangles the link covers, as an unmodifiable copy. */
    public List<PdfRect> rects() {
        return rects;
    }
}
