package xss.it.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xss.it.pdf.OpenAndSaveTest.deflate;
import static xss.it.pdf.OpenAndSaveTest.latin1;

import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import xss.it.pdf.action.PdfDestination;

/** Stream filter chains read through a stream's data, and name trees (R20, R17). */
class StreamsAndNameTreesTest {

    @Test
    void decodesFilterChainsWithTheirParameters() {
        TestPdf pdf = new TestPdf();
        int catalog = pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [] /Count 0 >>");
        // "Hell", four zero bytes written as z, "o"
        int ascii85 = pdf.stream("/Filter /ASCII85Decode", "87cUR z DZ~>");
        // Two literal bytes, then one byte repeated four times, then end of data; hex with spaces.
        int runLength = pdf.stream("/Filter [/ASCIIHexDecode /RunLengthDecode]", "01 61 62 fd 78 80>");
        // Rows of three bytes filtered with None, Sub and Up; the parameters go with the second filter.
        byte[] rows = {0, 10, 20, 30, 1, 5, 1, 1, 2, 1, 1, 1};
        int predicted = pdf.stream("/Filter [/ASCIIHexDecode /FlateDecode] /DecodeParms [null << /Predictor 12"
            + " /Colors 1 /BitsPerComponent 8 /Columns 3 >>]", HexFormat.of().formatHex(deflate(rows)) + ">");

        try (PdfDocument document = PdfDocument.load(pdf.build("/Root " + catalog + " 0 R"))) {
            assertArrayEquals(latin1("Hell\0\0\0\0o"), document.object(ascii85).orElseThrow().streamData());
            assertArrayEquals(latin1("abxxxx"), document.object(runLength).orElseThrow().streamData());
            assertArrayEquals(new byte[] {10, 20, 30, 5, 6, 7, 6, 7, 8},
                document.object(predicted).orElseThrow().streamData());
        }
    }

    /**
     * Named destinations: a /Dests name tree two levels deep (an array value, a dictionary value
     * with /D, a UTF-16 key) and the older catalog /Dests dictionary.
     */
    @Test
    void looksNamesUpThroughNestedTrees() {
        TestPdf pdf = new TestPdf();
        int catalog = pdf.reserve();
        int tree = pdf.reserve();
        int first = pdf.reserve();
        int second = pdf.reserve();
        pdf.set(first, "<< /Type /Page /Parent " + tree + " 0 R /MediaBox [0 0 100 100] >>");
        pdf.set(second, "<< /Type /Page /Parent " + tree + " 0 R /MediaBox [0 0 100 100] >>");
        pdf.set(tree, "<< /Type /Pages /Kids [" + first + " 0 R " + second + " 0 R] /Count 2 >>");
        int low = pdf.add("<< /Limits [(alpha) (beta)] /Names [(alpha) [" + first + " 0 R /Fit]"
            + " (beta) << /D [" + second + " 0 R /Fit] >>] >>");
        int leaf = pdf.add("<< /Limits [(omega) <FEFF03A9>] /Names [(omega) [" + first + " 0 R /FitH 50]"
            + " <FEFF03A9> [" + second + " 0 R /Fit]] >>");
        int high = pdf.add("<< /Limits [(omega) <FEFF03A9>] /Kids [" + leaf + " 0 R] >>");
        int dests = pdf.add("<< /Kids [" + low + " 0 R " + high + " 0 R] >>");
        pdf.set(catalog, "<< /Type /Catalog /Pages " + tree + " 0 R /Names << /Dests " + dests + " 0 R >>"
            + " /Dests << /legacy [" + second + " 0 R /Fit] >> >>");

        try (PdfDocument document = PdfDocument.load(pdf.build("/Root " + catalog + " 0 R"))) {
            assertEquals(0, document.namedDestination("alpha").orElseThrow().pageIndex());
            assertEquals(1, document.namedDestination("beta").orElseThrow().pageIndex());
            PdfDestination omega = document.namedDestination("omega").orElseThrow();
            assertEquals(PdfDestination.Fit.FIT_HORIZONTAL, omega.fit());
            assertEquals(1, document.namedDestination("\u03a9").orElseThrow().pageIndex());
            assertEquals(1, document.namedDestination("legacy").orElseThrow().pageIndex());
            assertTrue(document.namedDestination("gamma").isEmpty());
            assertEquals(List.of("alpha", "beta", "omega", "\u03a9"), List.copyOf(document.namedDestinations().keySet()));
        }
    }
}
