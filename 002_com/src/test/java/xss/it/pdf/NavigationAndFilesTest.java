/*
 * Builds small files in memory and reads navigation data and embedded files back through the
 * document API. The outline test links bookmarks with /First, /Next, /Prev and /Parent. It mixes
 * direct /Dest arrays with a GoTo action through the named destination tree, so page indices
 * arrive by different routes. The file test stores one CSV stream as both an embedded-files
 * name-tree entry and an associated file of the catalog. Each test ends by checking that the
 * matching write call needs a licence.
 */
package xss.it.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import xss.it.pdf.action.PdfAction;
import xss.it.pdf.action.PdfActionTrigger;
import xss.it.pdf.action.PdfDestination;
import xss.it.pdf.document.PdfAssociatedFile;
import xss.it.pdf.document.PdfAttachment;
import xss.it.pdf.exceptions.PdfLicenseException;
import xss.it.pdf.outline.PdfBookmark;

/** Outline, destinations, actions, document scripts (R16, R17), attachments and associated files (R18). */
class NavigationAndFilesTest {

    @Test
    void readsOutlineDestinationsActionsAndScripts() {
        // Reserving numbers first lets each object refer to objects whose bodies are set later.
        TestPdf pdf = new TestPdf();
        int catalog = pdf.reserve();
        int tree = pdf.reserve();
        int first = pdf.reserve();
        int second = pdf.reserve();
        pdf.set(first, "<< /Type /Page /Parent " + tree + " 0 R /MediaBox [0 0 300 400] >>");
        pdf.set(second, "<< /Type /Page /Parent " + tree + " 0 R /MediaBox [0 0 300 400] >>");
        pdf.set(tree, "<< /Type /Pages /Kids [" + first + " 0 R " + second + " 0 R] /Count 2 >>");
        int outline = pdf.reserve();
        int chapter = pdf.reserve();
        int section = pdf.reserve();
        int appendix = pdf.reserve();
        // /Count 3 counts the two top-level entries plus the section below the open chapter.
        pdf.set(outline, "<< /Type /Outlines /First " + chapter + " 0 R /Last " + appendix + " 0 R /Count 3 >>");
        pdf.set(chapter, "<< /Title (Chapter) /Parent " + outline + " 0 R /Next " + appendix + " 0 R /First "
            + section + " 0 R /Last " + section + " 0 R /Count 1 /Dest [" + first + " 0 R /Fit] >>");
        // The /XYZ destination on the second page gives page index 1.
        pdf.set(section, "<< /Title (Section) /Parent " + chapter + " 0 R /Dest [" + second + " 0 R /XYZ 10 300 0] >>");
        // Appendix has no /Dest; its GoTo names (end), which the catalog's /Dests tree maps to the
        // second page with /FitH.
        pdf.set(appendix, "<< /Title (Appendix) /Parent " + outline + " 0 R /Prev " + chapter + " 0 R"
            + " /A << /S /GoTo /D (end) >> >>");
        // The Java escapes put backslash-escaped parentheses into the PDF literal, and the reader
        // unescapes them to app.alert('hi');.
        int script = pdf.add("<< /S /JavaScript /JS (app.alert\\('hi'\\);) >>");
        // The /OpenAction array is a bare destination, reported as a GoTo action; the /AA /WC
        // entry is read back as CLOSE_DOCUMENT.
        pdf.set(catalog, "<< /Type /Catalog /Pages " + tree + " 0 R /Outlines " + outline + " 0 R"
            + " /Names << /Dests << /Names [(end) [" + second + " 0 R /FitH 100]] >>"
            + " /JavaScript << /Names [(init) " + script + " 0 R] >> >>"
            + " /OpenAction [" + second + " 0 R /Fit]"
            + " /AA << /WC << /S /JavaScript /JS (closing) >> >> >>");

        try (PdfDocument document = PdfDocument.load(pdf.build("/Root " + catalog + " 0 R"))) {
            List<PdfBookmark> bookmarks = document.outline();
            assertEquals(List.of("Chapter", "Appendix"), bookmarks.stream().map(PdfBookmark::title).toList());
            assertEquals(0, bookmarks.get(0).pageIndex());
            assertEquals("Section", bookmarks.get(0).children().get(0).title());
            assertEquals(1, bookmarks.get(0).children().get(0).pageIndex());
            // A GoTo action through a named destination reaches the second page.
            assertEquals(1, bookmarks.get(1).pageIndex());

            PdfDestination end = document.namedDestination("end").orElseThrow();
            assertEquals(1, end.pageIndex());
            assertEquals(PdfDestination.Fit.FIT_HORIZONTAL, end.fit());
            // The map holds one entry equal to the destination already fetched, so destinations
            // compare by value.
            assertEquals(Map.of("end", end), document.namedDestinations());

            PdfAction open = document.openAction().orElseThrow();
            assertInstanceOf(PdfAction.GoTo.class, open);
            assertEquals(1, ((PdfAction.GoTo) open).destination().pageIndex());

            PdfAction closing = document.additionalActions().get(PdfActionTrigger.CLOSE_DOCUMENT);
            assertEquals("closing", ((PdfAction.JavaScript) closing).script());
            assertEquals(Map.of("init", "app.alert('hi');"), document.documentJavaScripts());

            // Writing the outline is licence-gated.
            assertThrows(PdfLicenseException.class, () -> document.setOutline(List.of()));
        }
    }

    @Test
    void listsAndReadsAttachmentsAndAssociatedFiles() {
        TestPdf pdf = new TestPdf();
        int catalog = pdf.reserve();
        int tree = pdf.reserve();
        int page = pdf.reserve();
        pdf.set(page, "<< /Type /Page /Parent " + tree + " 0 R /MediaBox [0 0 300 400] >>");
        pdf.set(tree, "<< /Type /Pages /Kids [" + page + " 0 R] /Count 1 >>");
        // #2F escapes a slash in the name, giving text/csv. /Size 11 is the byte length of the CSV
        // body: three rows of 3 bytes plus 2 newlines.
        int data = pdf.stream("/Type /EmbeddedFile /Subtype /text#2Fcsv /Params << /Size 11 >>", "a,b\n1,2\n3,4");
        // /AFRelationship /Source is read back as Relationship.SOURCE.
        int spec = pdf.add("<< /Type /Filespec /F (table.csv) /UF (table.csv) /Desc (Source data)"
            + " /EF << /F " + data + " 0 R >> /AFRelationship /Source >>");
        // The same file specification is listed under /AF and in the /EmbeddedFiles name tree, so
        // it shows up both as an attachment and as an associated file.
        pdf.set(catalog, "<< /Type /Catalog /Pages " + tree + " 0 R /AF [" + spec + " 0 R]"
            + " /Names << /EmbeddedFiles << /Names [(table.csv) " + spec + " 0 R] >> >> >>");

        try (PdfDocument document = PdfDocument.load(pdf.build("/Root " + catalog + " 0 R"))) {
            List<PdfAttachment> attachments = document.attachments();
            assertEquals(1, attachments.size());
            PdfAttachment attachment = attachments.get(0);
            assertEquals("table.csv", attachment.name());
            assertEquals("Source data", attachment.description());
            assertArrayEquals("a,b\n1,2\n3,4".getBytes(StandardCharsets.US_ASCII), attachment.data());

            PdfAssociatedFile associated = document.associatedFiles().get(0);
            assertEquals("table.csv", associated.name());
            assertEquals(PdfAssociatedFile.Relationship.SOURCE, associated.relationship());
            // Eleven bytes, matching the embedded stream and its /Size.
            assertEquals(11, associated.data().length);

            assertThrows(PdfLicenseException.class, () -> document.addAttachment("x", new byte[1]));
        }
    }
}
