/*
 * Checks page reorganisation in PdfDocument by giving each page a distinct media-box width and
 * comparing the rounded widths, in page order, after each operation. Each test chains its
 * operations on one document, so every expected list builds on the one before it. Some tests
 * reload the saved bytes to show that the new order is written out.
 */
package xss.it.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Merging, importing, extracting, cloning, removing and moving pages (R14, R15). */
class PageOrganizationTest {

    /** Page widths identify the pages: 100, 200, 300 ... */
    private static List<Integer> widths(PdfDocument document) {
        // Rounding turns a float width such as 100.0 into the Integer 100, so the list compares
        // equal to List.of values.
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < document.pageCount(); i++) {
            widths.add(Math.round(document.page(i).widthPoints()));
        }
        return widths;
    }

    @Test
    void mergesImportsExtractsAndClonesPagesAcrossDocuments() {
        try (PdfDocument first = PdfDocument.load(TestPdf.pages("", 100, 400, 200, 400));
             PdfDocument second = PdfDocument.load(TestPdf.pages("", 300, 400, 400, 400, 500, 400))) {
            // The expected list shows that importPages(second, 1, 2, 0) puts second's pages 2 and
            // 0, in that order, at index 1: [100, 200] becomes [100, 500, 300, 200]. The append
            // that follows adds all three of second's pages at the end.
            first.importPages(second, 1, 2, 0);
            assertEquals(List.of(100, 500, 300, 200), widths(first));

            first.append(second);
            assertEquals(List.of(100, 500, 300, 200, 300, 400, 500), widths(first));

            // clonePage(0, 2) inserts a copy of page 0 at index 2 and shifts the old page 2 and
            // everything after it right by one.
            first.clonePage(0, 2);
            assertEquals(List.of(100, 500, 100, 300, 200, 300, 400, 500), widths(first));

            // extractPages(3, 1) makes a new document holding page 3 and then page 1, in argument
            // order, so the list is 300 then 500 rather than page order.
            try (PdfDocument extracted = first.extractPages(3, 1)) {
                assertEquals(List.of(300, 500), widths(extracted));
                // The merged result survives a save and a fresh parse.
                try (PdfDocument reopened = PdfDocument.load(extracted.save())) {
                    assertEquals(List.of(300, 500), widths(reopened));
                }
            }
        }
    }

    @Test
    void removesMovesAndReversesPages() {
        try (PdfDocument document = PdfDocument.load(TestPdf.pages("", 100, 50, 200, 50, 300, 50, 400, 50))) {
            // Removing index 1 drops the 200 page. Moving index 0 to 2 then sends the 100 page to
            // the end of the remaining three.
            document.removePage(1);
            assertEquals(List.of(100, 300, 400), widths(document));
            document.movePage(0, 2);
            assertEquals(List.of(300, 400, 100), widths(document));
            document.reversePages();
            assertEquals(List.of(100, 400, 300), widths(document));
            try (PdfDocument reopened = PdfDocument.load(document.save())) {
                assertEquals(List.of(100, 400, 300), widths(reopened));
            }
        }
    }

    /** A page that inherits its media box keeps it when moved. */
    @Test
    void movedPageKeepsItsInheritedMediaBox() {
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        // The page tree node holds the 250-wide media box. Object 3 has no media box of its own
        // and inherits it, while object 4 has its own 100.
        pdf.add("<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 250 50] >>");
        pdf.add("<< /Type /Page /Parent 2 0 R >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 50] >>");
        try (PdfDocument document = PdfDocument.load(pdf.build("/Root 1 0 R"))) {
            // Moving page 0 behind page 1 must keep 250 on the inheriting page, which now reports
            // that width at index 1.
            document.movePage(0, 1);
            assertEquals(List.of(100, 250), widths(document));
        }
    }

    /** A null entry in /Kids takes no page index, as in the page count. */
    @Test
    void nullKidTakesNoPageIndex() {
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        // The null between the two kids is skipped: /Count is 2 and the pages get indexes 0 and 1.
        pdf.add("<< /Type /Pages /Kids [3 0 R null 4 0 R] /Count 2 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 50] >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 50] >>");
        try (PdfDocument document = PdfDocument.load(pdf.build("/Root 1 0 R"))) {
            assertEquals(List.of(100, 200), widths(document));
            document.movePage(1, 0);
            assertEquals(List.of(200, 100), widths(document));
        }
    }
}
