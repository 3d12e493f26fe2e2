/*
 * Tests that a loaded document's compliance checks report PDF/A, PDF/X and accessibility problems,
 * and that a page's tagged structure can be read back. Each test builds its PDF in memory, either
 * through TestPdf or by reusing the plain one-page document below. It then loads the PDF with
 * PdfDocument.load inside try-with-resources, so the document is closed. Findings are matched by
 * substring on their detail texts, and the details are passed as the failure message.
 */
package xss.it.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import xss.it.pdf.document.PdfArReport;
import xss.it.pdf.document.PdfUaReport;
import xss.it.pdf.document.PdfXOptions;
import xss.it.pdf.document.PdfXReport;
import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.exceptions.PdfLicenseException;
import xss.it.pdf.structure.PdfStructElement;

/** PDF/A, PDF/X and accessibility checks, and the structure tree read (R24, R25, R26). */
class ComplianceTest {

    /** One page with unembedded Helvetica, RGB colour, a JavaScript action and no output intent. */
    private static byte[] plainDocument() {
        // The doubled backslashes reach the PDF as \( and \), escaped parentheses inside the
        // literal string, and the OpenAction carries the JavaScript the checks must flag.
        return TestPdf.pages("/OpenAction << /S /JavaScript /JS (app.beep\\(0\\);) >>", 200, 200);
    }

    /**
     * True when any text contains part as a substring; an empty list gives false.
     */
    private static boolean mentions(List<String> texts, String part) {
        return texts.stream().anyMatch(text -> text.contains(part));
    }

    @Test
    void pdfACheckReportsObjectRules() {
        try (PdfDocument document = PdfDocument.load(plainDocument())) {
            PdfArReport report = document.checkPdfA(PdfArReport.Part.A2);
            assertFalse(report.conforms());
            List<String> details = report.violations().stream().map(PdfArReport.Finding::detail).toList();
            assertTrue(mentions(details, "Helvetica is not embedded"), details.toString());
            assertTrue(mentions(details, "JavaScript"), details.toString());
            assertTrue(mentions(details, "fixable by convertToPdfA"), details.toString());
            // The check itself runs, but marking the document as PDF/A is expected to throw the
            // licence exception.
            assertThrows(PdfLicenseException.class, () -> document.markAsPdfA(2, "B", "t", "a"));
        }
    }

    @Test
    void pdfA1MatchesInfoWithMetadataReadInChunks() {
        // The Producer's UTF-8 e-acutes straddle the 1024-byte reads of the metadata stream, and its
        // last character lies past U+FFFF.
        String head = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
            + "<rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\"><pdf:Producer>";
        // Spaces pad everything up to and including <pdf:Producer> to exactly 1021 ASCII bytes.
        // The two-byte e-acutes then take bytes 1021-1022 and 1023-1024, so the second is split
        // between the first read (bytes 0-1023) and the next.
        String packet = head.replace("<pdf:Producer>", " ".repeat(1021 - head.length()) + "<pdf:Producer>")
            + "\u00e9\u00e9\u00e9\u00e9\ud83d\ude00</pdf:Producer></rdf:Description></rdf:RDF></x:xmpmeta>";
        TestPdf pdf = new TestPdf();
        // Decoding the UTF-8 bytes as ISO-8859-1 gives one char per byte, each holding that byte's
        // value.
        int metadata = pdf.stream("/Type /Metadata /Subtype /XML",
            new String(packet.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
        // The same Producer in UTF-16BE after the FEFF mark: four 00E9 units, then the surrogate
        // pair D83D DE00.
        int info = pdf.add("<< /Producer <FEFF00E900E900E900E9D83DDE00> >>");
        // The page is reserved first because it and the page tree each need the other's object
        // number.
        int page = pdf.reserve();
        int tree = pdf.add("<< /Type /Pages /Kids [" + page + " 0 R] /Count 1 >>");
        pdf.set(page, "<< /Type /Page /Parent " + tree + " 0 R /MediaBox [0 0 100 100] >>");
        int catalog = pdf.add("<< /Type /Catalog /Pages " + tree + " 0 R /Metadata " + metadata + " 0 R >>");
        try (PdfDocument document = PdfDocument.load(pdf.build("/Root " + catalog + " 0 R /Info " + info + " 0 R"))) {
            List<String> details = document.checkPdfA(PdfArReport.Part.A1).violations().stream()
                .map(PdfArReport.Finding::detail).toList();
            // The packet has no pdfaid entry, which must be reported, while the matching Producer
            // must not be.
            assertTrue(mentions(details, "pdfaid"), details.toString());
            assertFalse(mentions(details, "/Info Producer"), details.toString());
        }
    }

    @Test
    void pdfXCheckReportsIdentificationAndFonts() {
        try (PdfDocument document = PdfDocument.load(plainDocument())) {
            PdfXReport report = document.checkPdfX();
            assertFalse(report.conforms());
            List<String> details = report.findings().stream().map(PdfXReport.Finding::detail).toList();
            assertTrue(mentions(details, "Helvetica is not embedded"), details.toString());
            // The document lacks its PDF/X version entry and output intent.
            assertTrue(report.findings().size() >= 3, details.toString());
            // Only an ICC version 2 CMYK output profile is accepted.
            assertThrows(PdfArgumentException.class, () -> PdfXOptions.defaults().outputProfile(new byte[200]));
            // The default profile fed back through the setter is accepted and keeps its length.
            assertEquals(PdfXOptions.defaults().outputProfile().length,
                PdfXOptions.defaults().outputProfile(PdfXOptions.defaults().outputProfile()).outputProfile().length);
        }
    }

    @Test
    void accessibilityCheckAndStructureRead() {
        TestPdf pdf = new TestPdf();
        // Numbers are reserved up front because the structure elements, page and catalog refer to
        // each other before they are written.
        int catalog = pdf.reserve();
        int tree = pdf.reserve();
        int page = pdf.reserve();
        int font = pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        // MCID 0 tags the text run; the paragraph's /K 0 points at it, and the page's
        // /StructParents 0 keys the ParentTree entry that maps it back to the paragraph.
        int content = pdf.stream("", "/P << /MCID 0 >> BDC BT /F1 12 Tf 20 100 Td (Tagged text) Tj ET EMC");
        int root = pdf.reserve();
        int document = pdf.reserve();
        int paragraph = pdf.reserve();
        pdf.set(page, "<< /Type /Page /Parent " + tree + " 0 R /MediaBox [0 0 200 200] /StructParents 0"
            + " /Resources << /Font << /F1 " + font + " 0 R >> >> /Contents " + content + " 0 R >>");
        pdf.set(tree, "<< /Type /Pages /Kids [" + page + " 0 R] /Count 1 >>");
        pdf.set(paragraph, "<< /Type /StructElem /S /P /P " + document + " 0 R /Pg " + page + " 0 R /K 0 >>");
        pdf.set(document, "<< /Type /StructElem /S /Document /P " + root + " 0 R /K [" + paragraph + " 0 R] >>");
        pdf.set(root, "<< /Type /StructTreeRoot /K " + document + " 0 R /ParentTree << /Nums [0 [" + paragraph + " 0 R]] >> >>");
        pdf.set(catalog, "<< /Type /Catalog /Pages " + tree + " 0 R /StructTreeRoot " + root + " 0 R"
            + " /MarkInfo << /Marked true >> >>");

        try (PdfDocument tagged = PdfDocument.load(pdf.build("/Root " + catalog + " 0 R"))) {
            PdfUaReport report = tagged.checkAccessibility();
            // No /Lang, no title: not compliant.
            assertFalse(report.compliant());
            assertTrue(report.findings().stream().anyMatch(f -> f.severity() == PdfUaReport.Severity.VIOLATION));

            // The Document element is read as the top entry, with the paragraph as its child; the
            // paragraph's text comes from the marked content.
            List<PdfStructElement> structure = tagged.page(0).structure();
            assertEquals("Document", structure.get(0).type());
            assertEquals("P", structure.get(0).children().get(0).type());
            assertTrue(structure.get(0).children().get(0).text().contains("Tagged text"));
        }
    }
}
