package xss.it.pdf.text;

import java.util.List;

public record PdfTextReplaceReport(int pages, int replaced, int fallbacks, List<String> skipped) {
    /**
     * List.copyOf makes skipped an unmodifiable copy and throws a NullPointerException for a null
     * list or a null entry. The counts are not checked.
     */
    public PdfTextReplaceReport { skipped = List.copyOf(skipped); }

    /** Returns the number of pages the replacement ran on. */
    public int pages() {
        return pages;
    }

    /** Occurrences replaced across every page. */
    public int replaced() {
        return replaced;
    }

    /** Occurrences whose new text needed the fallback font. */
    public int fallbacks() {
        return fallbacks;
    }

    /**
     * Plain text of the occurrences that were found but not replaced. Empty when
     * everything matched went through.
     */
    public List<String> skipped() {
        return skipped;
    }
}
