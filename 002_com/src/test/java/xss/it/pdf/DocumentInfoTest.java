/*
 * Builds one six-page file in memory with an Info dictionary, an XMP metadata stream and a catalog
 * that carries a language, viewer preferences and page labels, then reads it back through the
 * document API. Each test loads its own copy of the document() bytes and closes it through
 * try-with-resources. Separate checks decode raw permission flags and save with explicit options.
 * The reopened save shows that the Info title survives and that the XMP packet is rewritten to
 * match the Info dictionary.
 */
package xss.it.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import xss.it.pdf.document.PdfObjectKind;
import xss.it.pdf.document.PdfPermissions;
import xss.it.pdf.document.PdfSaveOptions;
import xss.it.pdf.document.PdfViewerPreferences;
import xss.it.pdf.exceptions.PdfLicenseException;

/** Metadata, viewer preferences, page labels, permissions, raw objects and saving (R19, R20, R4). */
class DocumentInfoTest {

    /**
     * The packet names the old producer so the save test can show that it is replaced. Its
     * workflowType element is what the read test expects to see reported as an unsupported
     * shared-form feature.
     */
    private static final String XMP = """
        <?xpacket begin="" id="W5M0MpCehiHzreSzNTczkc9d"?>
        <x:xmpmeta xmlns:x="adobe:ns:meta/"><rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
        <rdf:Description rdf:about="" xmlns:pdf="http://ns.adobe.com/pdf/1.3/" pdf:Producer="Old producer">
        <adhocwf:workflowType xmlns:adhocwf="http://ns.adobe.com/AcrobatAdhocWorkflow/1.0/">0</adhocwf:workflowType>
        </rdf:Description>
        </rdf:RDF></x:xmpmeta>
        <?xpacket end="w"?>""";

    private static byte[] document() {
        TestPdf pdf = new TestPdf();
        // Catalog and page tree are reserved before the pages, so every page can point back at the
        // tree and the tree can list page numbers before their bodies are set.
        int catalog = pdf.reserve();
        int tree = pdf.reserve();
        int[] pages = new int[6];
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.length; i++) {
            pages[i] = pdf.reserve();
            kids.append(pages[i]).append(" 0 R ");
        }
        for (int page : pages) {
            pdf.set(page, "<< /Type /Page /Parent " + tree + " 0 R /MediaBox [0 0 200 200] >>");
        }
        // /Count must agree with the six kids; the read test also reads it back through the raw
        // catalog.
        pdf.set(tree, "<< /Type /Pages /Kids [" + kids + "] /Count 6 >>");
        int metadata = pdf.stream("/Type /Metadata /Subtype /XML", XMP);
        int info = pdf.add("<< /Title (Annual report) /Author (Ada) /Producer (Old producer) >>");
        // Page labels run as ranges: pages 0-1 use lower-case roman numerals, pages 2-4 are
        // decimal with prefix A- starting at 8, and page 5 onward uses upper-case letters. Page 4
        // is two past its range start, so 8 + 2 gives A-10.
        pdf.set(catalog, "<< /Type /Catalog /Pages " + tree + " 0 R /Lang (en-GB) /Metadata " + metadata + " 0 R"
            + " /ViewerPreferences << /Direction /R2L /PrintScaling /None /NumCopies 2 /Duplex /DuplexFlipLongEdge"
            + " /PrintPageRange [1 3] /DisplayDocTitle true >>"
            + " /PageLabels << /Nums [0 << /S /r >> 2 << /S /D /P (A-) /St 8 >> 5 << /S /A >>] >> >>");
        return pdf.build("/Root " + catalog + " 0 R /Info " + info + " 0 R");
    }

    @Test
    void readsMetadataPreferencesLabelsAndPermissions() {
        try (PdfDocument document = PdfDocument.load(document())) {
            assertEquals("Annual report", document.title());
            assertEquals("Ada", document.author());
            assertEquals("en-GB", document.language());

            PdfViewerPreferences preferences = document.viewerPreferences();
            assertTrue(preferences.rightToLeft());
            // /PrintScaling /None is read as printScaling false, and /Direction /R2L as
            // rightToLeft.
            assertFalse(preferences.printScaling());
            assertEquals(2, preferences.numCopies());
            assertEquals(List.of(1, 3), preferences.printPageRange());
            assertEquals("DuplexFlipLongEdge", preferences.duplex());
            assertTrue(preferences.displayDocTitle());

            assertEquals(Optional.of("i"), document.pageLabel(0));
            assertEquals(Optional.of("ii"), document.pageLabel(1));
            assertEquals(Optional.of("A-8"), document.pageLabel(2));
            assertEquals(Optional.of("A-10"), document.pageLabel(4));
            // Page 5 starts a letters range with no /St, so its first label is A.
            assertEquals(Optional.of("A"), document.pageLabel(5));

            // Not encrypted: everything is allowed.
            PdfPermissions permissions = document.permissions();
            assertTrue(permissions.print() && permissions.copyContent() && permissions.printHighQuality());
            assertFalse(document.encrypted());

            assertEquals(PdfObjectKind.DICTIONARY, document.catalog().kind());
            assertEquals("en-GB", document.catalog().get("Lang").orElseThrow().text());
            // get returns the indirect reference stored in the catalog; resolve follows it to the
            // page tree dictionary before /Count is read.
            assertEquals(6, (int) document.catalog().get("Pages").orElseThrow().resolve().orElseThrow()
                .get("Count").orElseThrow().numberValue());

            // The packet declares an e-mail shared-form workflow.
            assertEquals(List.of("SHARED_FORM_EMAIL"), document.unsupportedSharedFormFeatures());

            // Writing metadata is licence-gated.
            assertThrows(PdfLicenseException.class, () -> document.title("New"));
        }
    }

    @Test
    void permissionsFollowTheFlags() {
        // Bit 3 print, bit 5 copy, bit 12 faithful print.
        PdfPermissions lowQuality = PdfPermissions.of(0b0000_0000_0100);
        assertTrue(lowQuality.print());
        assertFalse(lowQuality.printHighQuality());
        assertFalse(lowQuality.copyContent());
        // 0b1000_0000_0100 is 2052, bits 12 and 3. Bit 12 alone, without the print bit, still
        // gives no high-quality printing.
        assertTrue(PdfPermissions.of(0b1000_0000_0100).printHighQuality());
        assertFalse(PdfPermissions.of(0b1000_0000_0000).printHighQuality());
    }

    @Test
    void savesWithOptionsAndKeepsTheMetadataPacketInStep() {
        try (PdfDocument document = PdfDocument.load(document())) {
            byte[] saved = document.save(new PdfSaveOptions("1.5", true, 9));
            // Only the first eight bytes, the header, are compared, decoded as ISO-8859-1 so each
            // byte maps to one character.
            assertEquals("%PDF-1.5", new String(saved, 0, 8, StandardCharsets.ISO_8859_1));
            // A version the writer does not know falls back to the default.
            assertEquals("%PDF-1.7", new String(document.save(new PdfSaveOptions("2.0", false, -1)), 0, 8,
                StandardCharsets.ISO_8859_1));
            try (PdfDocument reopened = PdfDocument.load(saved)) {
                assertEquals(6, reopened.pageCount());
                assertEquals("Annual report", reopened.title());
                // Every save stamps the producer, and the XMP packet follows the Info dictionary.
                String producer = reopened.producer();
                String packet = new String(reopened.catalog().get("Metadata").orElseThrow().resolve().orElseThrow()
                    .streamData(), StandardCharsets.UTF_8);
                // The rewritten packet must drop the old producer and hold both the newly stamped
                // producer and the title from the Info dictionary.
                assertFalse(packet.contains("Old producer"));
                assertTrue(packet.contains(producer), packet);
                assertTrue(packet.contains("Annual report"), packet);
            }
        }
    }
}
