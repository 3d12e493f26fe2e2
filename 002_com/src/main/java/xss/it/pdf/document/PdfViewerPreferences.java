package xss.it.pdf.document;

import java.util.List;

/**
 * The viewer preferences a document asks for (its /ViewerPreferences dictionary).
 *
 * @param rightToLeft whether pages are read right to left (/Direction /R2L)
 * @param printScaling whether the print dialog may scale pages (/PrintScaling other than /None)
 * @param numCopies the number of copies to print, at least 1
 * @param printPageRange first and last page numbers of the ranges to print, in pairs; empty for
 *     all pages
 * @param duplex the /Duplex name, or {@code "None"}
 * @param displayDocTitle whether the window shows the document title rather than the file name
 */
public record PdfViewerPreferences(boolean rightToLeft, boolean printScaling, int numCopies,
    List<Integer> printPageRange, String duplex, boolean displayDocTitle) {
}
