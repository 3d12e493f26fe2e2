/*
 * Builds one-page documents with TestPdf, each using a different kind of font, and checks text
 * extraction, glyph positions, search, text and annotation links, styled views, rendering, and
 * standalone font loading. start() reserves objects 1 and 2, which page() later fills with the
 * catalog and page tree; every font or stream object is added in between, so page() only works on
 * a TestPdf from start(). The embedded-font tests and fontFaceRendersGlyphs read font files from
 * fixed system paths, so those tests fail when the files are absent.
 */
package xss.it.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import xss.it.pdf.font.PdfFontFace;
import xss.it.pdf.font.PdfGlyphImage;
import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.render.PdfPage;
import xss.it.pdf.text.PdfTextChar;
import xss.it.pdf.text.PdfTextLink;
import xss.it.pdf.text.PdfTextMatch;

/**
 * Text extraction, search, links in text and fonts, on one-page documents written by the tests
 * with each kind of font. Embedded font programs come from Debian's fonts-dejavu-core and
 * fonts-urw-base35.
 */
class TextAndFontsTest {

    /**
     * Files.readAllBytes throws if this path does not exist, so these tests need the font
     * installed.
     */
    private static final Path DEJAVU = Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    private static final Path NIMBUS_T1 = Path.of("/usr/share/fonts/type1/urw-base35/NimbusSans-Regular.t1");

    /** A 612 x 792 page whose content shows text with the font given as resource /F1. */
    private static PdfPage page(TestPdf pdf, int font, byte[] content) {
        int stream = pdf.stream("", content);
        // Parent 2 refers to the object that start() reserved for the page tree.
        int page = pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 "
            + font + " 0 R >> >> /Contents " + stream + " 0 R >>");
        pdf.set(2, "<< /Type /Pages /Kids [" + page + " 0 R] /Count 1 >>");
        pdf.set(1, "<< /Type /Catalog /Pages 2 0 R >>");
        // The document is constructed directly rather than loaded, and only its first page is
        // returned.
        return new PdfDocument(pdf.build("/Root 1 0 R")).page(0);
    }

    /**
     * Numbers 1 and 2 stay reserved for the catalog and tree, so objects added later start at 3.
     */
    private static TestPdf start() {
        TestPdf pdf = new TestPdf();
        pdf.reserve();
        pdf.reserve();
        return pdf;
    }

    /**
     * ISO-8859-1 keeps each char as one byte, so content strings reach the stream unchanged.
     */
    private static byte[] latin1(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static PdfPage standardFontPage(String text) {
        TestPdf pdf = start();
        // WinAnsiEncoding gives the single-byte codes a defined character mapping.
        int font = pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        return page(pdf, font, latin1("BT /F1 12 Tf 72 700 Td (" + text + ") Tj ET"));
    }

    @Test
    void standardFontTextAndPositions() {
        PdfPage page = standardFontPage("Hello World");
        assertEquals("Hello World", page.extractText().strip());
        List<PdfTextChar> chars = page.chars();
        assertEquals('H', chars.get(0).unicode());
        // The Td operand 72 sets the first glyph's origin.
        assertEquals(72, chars.get(0).x(), 0.5);
        // H is 722/1000 wide in Helvetica, so 'e' starts 8.664 points later at 12 points.
        assertEquals(72 + 8.664, chars.get(1).x(), 0.5);
        // Probes 1 point right of H's origin at half its height, which must land on char index 0.
        assertEquals(0, page.charIndexAt(chars.get(0).x() + 1, chars.get(0).y() + chars.get(0).height() / 2));
    }

    @Test
    void actualTextOfAnOuterSpanReplacesTheGlyphs() {
        TestPdf pdf = start();
        int font = pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        // The inner marked content has properties but no /ActualText of its own.
        PdfPage page = page(pdf, font, latin1("/Span << /ActualText (Word) >> BDC /P << /MCID 0 >> BDC"
            + " BT /F1 12 Tf 72 700 Td (W) Tj ET EMC EMC"));
        assertEquals("Word", page.extractText().strip());
    }

    @Test
    void searchFindsCaseAndWholeWords() {
        PdfPage page = standardFontPage("Find the word Words here");
        List<PdfTextMatch> any = page.findText("word");
        assertEquals(2, any.size());
        // In "Find the word Words here" the lowercase "word" begins at index 9. The default search
        // also counts "Word" inside "Words", giving 2 matches.
        assertEquals(9, any.get(0).startChar());
        assertEquals(4, any.get(0).charCount());
        // Each call enables one of the two flags. With one, only "Words" matches "Word" by case;
        // with the other, only the standalone "word" counts as a whole word.
        assertEquals(1, page.findText("Word", true, false).size());
        assertEquals(1, page.findText("word", false, true).size());
        assertTrue(page.findText("absent").isEmpty());
    }

    @Test
    void linksFromAnnotationsAndFromText() {
        TestPdf pdf = start();
        int font = pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        // The URL in the text is separate from the annotation's URI, so the two link lists can be
        // told apart.
        int stream = pdf.stream("", "BT /F1 12 Tf 72 700 Td (See https://example.com/docs now) Tj ET");
        int page = pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 " + font
            + " 0 R >> >> /Contents " + stream + " 0 R /Annots [<< /Type /Annot /Subtype /Link /Rect [70 690 200 715]"
            + " /A << /S /URI /URI (https://example.org/) >> >>] >>");
        pdf.set(2, "<< /Type /Pages /Kids [" + page + " 0 R] /Count 1 >>");
        pdf.set(1, "<< /Type /Catalog /Pages 2 0 R >>");
        PdfPage first = new PdfDocument(pdf.build("/Root 1 0 R")).page(0);

        List<PdfTextLink> links = first.textLinks();
        assertEquals(1, links.size());
        assertEquals("https://example.com/docs", links.get(0).url());
        // "See " takes chars 0 to 3, so the URL starts at char 4.
        assertEquals(4, links.get(0).startChar());
        assertFalse(links.get(0).rects().isEmpty());
        assertEquals(1, first.links().size());
        assertEquals("https://example.org/", first.links().get(0).uri());
        // The annotation's x comes from the left edge of its /Rect.
        assertEquals(70, first.links().get(0).x(), 0.01);
    }

    @Test
    void otherViewsOfTheText() {
        TestPdf pdf = start();
        int font = pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        PdfPage page = page(pdf, font, latin1("BT /F1 12 Tf 72 700 Td (First line) Tj 0 -20 Td (Second line) Tj ET"));
        // Style comes from the font: the Helvetica-Bold base name marks it bold, and the Tf
        // operand gives size 12.
        assertEquals("Helvetica-Bold", page.styledChars().get(0).style().fontName());
        assertTrue(page.styledChars().get(0).style().bold());
        assertEquals(12, page.styledChars().get(0).style().fontSize(), 0.01);
        // From the top of the page the first line lies between 83 and 95.
        assertEquals("First line", page.textInRect(60, 80, 200, 14).strip());
        // The three characters make one rectangle, from the first to the end of the third.
        assertEquals(1, page.charRects(0, 3).size());
        // The merged rectangle starts at the first char's ink edge, not its origin.
        assertEquals(page.chars().get(0).inkX(), page.charRects(0, 3).get(0).x(), 0.01);
        // Both the Markdown view and the stripper must keep the lines in reading order.
        for (String text : List.of(page.toMarkdown(), xss.it.pdf.text.PdfTextStripper.text(page))) {
            assertTrue(text.indexOf("First line") >= 0 && text.indexOf("First line") < text.indexOf("Second line"), text);
        }
    }

    @Test
    void embeddedTrueTypeFont() throws IOException {
        TestPdf pdf = start();
        int file = pdf.stream("", Files.readAllBytes(DEJAVU));
        int descriptor = pdf.add("<< /Type /FontDescriptor /FontName /DejaVuSans /Flags 32 /FontBBox [-1021 -463 1793 1232]"
            + " /ItalicAngle 0 /Ascent 928 /Descent -236 /CapHeight 729 /StemV 80 /FontFile2 " + file + " 0 R >>");
        // /Widths needs 95 entries, one per code from 32 through 126.
        int font = pdf.add("<< /Type /Font /Subtype /TrueType /BaseFont /DejaVuSans /FirstChar 32 /LastChar 126"
            + " /Widths [" + "600 ".repeat(95) + "] /Encoding /WinAnsiEncoding /FontDescriptor " + descriptor + " 0 R >>");
        PdfPage page = page(pdf, font, latin1("BT /F1 10 Tf 50 500 Td (TrueType text) Tj ET"));
        assertEquals("TrueType text", page.extractText().strip());
        // /Widths gives 600 for every code: the second char starts 6 points after the first.
        List<PdfTextChar> chars = page.chars();
        assertEquals(6, chars.get(1).x() - chars.get(0).x(), 0.1);
    }

    @Test
    void embeddedType1Font() throws IOException {
        TestPdf pdf = start();
        byte[] program = Files.readAllBytes(NIMBUS_T1);
        // The whole program is declared as /Length1, and the other two parts are given as zero.
        int file = pdf.stream("/Length1 " + program.length + " /Length2 0 /Length3 0", program);
        int descriptor = pdf.add("<< /Type /FontDescriptor /FontName /NimbusSans-Regular /Flags 32 /FontBBox [-210 -300 1000 1000]"
            + " /ItalicAngle 0 /Ascent 729 /Descent -218 /CapHeight 729 /StemV 80 /FontFile " + file + " 0 R >>");
        int font = pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /NimbusSans-Regular /FontDescriptor " + descriptor + " 0 R >>");
        PdfPage page = page(pdf, font, latin1("BT /F1 10 Tf 50 500 Td (Type 1 text) Tj ET"));
        assertEquals("Type 1 text", page.extractText().strip());
    }

    @Test
    void type3FontMapsCodesThroughItsEncoding() {
        TestPdf pdf = start();
        // d1 sets an advance of 750 and a 750 × 750 bounding box; the procedure fills a square of
        // that size. The bar below is 250 wide.
        int square = pdf.stream("", "750 0 0 0 750 750 d1 0 0 750 750 re f");
        int bar = pdf.stream("", "500 0 0 0 250 750 d1 0 0 250 750 re f");
        int font = pdf.add("<< /Type /Font /Subtype /Type3 /FontBBox [0 0 750 750] /FontMatrix [0.001 0 0 0.001 0 0]"
            + " /CharProcs << /A " + square + " 0 R /B " + bar + " 0 R >> /FirstChar 65 /LastChar 66 /Widths [750 500]"
            + " /Encoding << /Type /Encoding /Differences [65 /A /B] >> >>");
        // The FontMatrix scales glyph units by 0.001, so at 20 points a 750-unit glyph spans 15
        // points.
        PdfPage page = page(pdf, font, latin1("BT /F1 20 Tf 100 100 Td (ABA) Tj ET"));
        assertEquals("ABA", page.extractText().strip());
        List<PdfTextChar> chars = page.chars();
        // A is 750 units wide: 15 points at 20 points. B draws a bar 250 units wide.
        assertEquals(15, chars.get(1).x() - chars.get(0).x(), 0.1);
        assertEquals(5, chars.get(1).inkWidth(), 0.1);
        // Drawn from their procedures: two squares of 15 by 15 points and a bar of 5 by 15.
        byte[] rgba = page.render(612, 792).rgba();
        // Counts pixels whose red channel is under 128: two 15 × 15 squares (225 each) plus a 5 ×
        // 15 bar (75) make 525.
        int inked = 0;
        for (int i = 0; i < rgba.length; i += 4) {
            inked += (rgba[i] & 0xFF) < 128 ? 1 : 0;
        }
        assertEquals(525, inked);
    }

    @Test
    void cidFontWithIdentityCMapAndToUnicode() throws IOException {
        TestPdf pdf = start();
        int file = pdf.stream("", Files.readAllBytes(DEJAVU));
        int descriptor = pdf.add("<< /Type /FontDescriptor /FontName /DejaVuSans /Flags 32 /FontBBox [-1021 -463 1793 1232]"
            + " /ItalicAngle 0 /Ascent 928 /Descent -236 /CapHeight 729 /StemV 80 /FontFile2 " + file + " 0 R >>");
        // /W gives CID 3 a width of 700; other CIDs fall back to /DW 500. The Identity CIDToGIDMap
        // uses the CID as the glyph index.
        int cidFont = pdf.add("<< /Type /Font /Subtype /CIDFontType2 /BaseFont /DejaVuSans /CIDSystemInfo << /Registry (Adobe)"
            + " /Ordering (Identity) /Supplement 0 >> /FontDescriptor " + descriptor + " 0 R /DW 500 /W [3 [700]]"
            + " /CIDToGIDMap /Identity >>");
        // bfchar maps codes 3 and 4 to A and Ω; bfrange maps 0x10 to 0x12 onto a, b, c.
        int toUnicode = pdf.stream("", "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
            + "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
            + "2 beginbfchar <0003> <0041> <0004> <03A9> endbfchar\n"
            + "1 beginbfrange <0010> <0012> <0061> endbfrange\n"
            + "endcmap CMapName currentdict /CMap defineresource pop end end");
        int font = pdf.add("<< /Type /Font /Subtype /Type0 /BaseFont /DejaVuSans /Encoding /Identity-H /DescendantFonts ["
            + cidFont + " 0 R] /ToUnicode " + toUnicode + " 0 R >>");
        // Identity-H reads two bytes per code: 0003, 0004, 0010, 0011, 0012.
        PdfPage page = page(pdf, font, latin1("BT /F1 10 Tf 50 500 Td <00030004001000110012> Tj ET"));
        assertEquals("A\u03A9abc", page.extractText().strip());
        // CID 3 is 700 wide (W), CID 4 takes DW 500.
        List<PdfTextChar> chars = page.chars();
        // At 10 points, 700 units advance 7 points and 500 units advance 5.
        assertEquals(7, chars.get(1).x() - chars.get(0).x(), 0.1);
        assertEquals(5, chars.get(2).x() - chars.get(1).x(), 0.1);
    }

    @Test
    void cidFontWithPredefinedJapaneseCMap() {
        TestPdf pdf = start();
        // No font program is embedded, so text comes only through the predefined CMap and
        // ordering.
        int cidFont = pdf.add("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /Ryumin-Light /CIDSystemInfo << /Registry (Adobe)"
            + " /Ordering (Japan1) /Supplement 2 >> /FontDescriptor << /Type /FontDescriptor /FontName /Ryumin-Light /Flags 6"
            + " /FontBBox [-170 -331 1024 903] /ItalicAngle 0 /Ascent 723 /Descent -241 /CapHeight 709 /StemV 69 >> >>");
        // This CMap mixes two-byte and one-byte codes in one string.
        int font = pdf.add("<< /Type /Font /Subtype /Type0 /BaseFont /Ryumin-Light-90ms-RKSJ-H /Encoding /90ms-RKSJ-H"
            + " /DescendantFonts [" + cidFont + " 0 R] >>");
        // Shift-JIS bytes of U+65E5 U+672C U+8A9E, then the single-byte codes of "A1".
        byte[] content = new byte[] {'B', 'T', ' ', '/', 'F', '1', ' ', '1', '2', ' ', 'T', 'f', ' ', '5', '0', ' ', '5', '0', '0',
            ' ', 'T', 'd', ' ', '(', (byte) 0x93, (byte) 0xFA, (byte) 0x96, 0x7B, (byte) 0x8C, (byte) 0xEA, 'A', '1', ')', ' ', 'T',
            'j', ' ', 'E', 'T'};
        PdfPage page = page(pdf, font, content);
        assertEquals("\u65E5\u672C\u8A9EA1", page.extractText().strip());
    }

    /**
     * measureText sums the advance widths: 2278 / 1000 × 10 = 22.78.
     */
    @Test
    void standardFontMetrics() {
        // Helvetica: H 722, e 556, l 222, l 222, o 556.
        assertEquals(22.78f, PdfPage.measureText("Hello", PdfStandardFont.HELVETICA, 10), 0.01f);
        // Times-Roman ascends 683 and descends 217 thousandths.
        assertEquals(9.0f, PdfPage.lineHeight(PdfStandardFont.TIMES_ROMAN, 10), 0.01f);
        // The ascent is 683 × 10 / 1000; the line height above is (683 + 217) × 10 / 1000 = 9.
        assertEquals(6.83f, PdfPage.ascent(PdfStandardFont.TIMES_ROMAN, 10), 0.01f);
    }

    @Test
    void renderingDrawsTheGlyphs() {
        PdfPage page = standardFontPage("HHHH");
        // Rendered at 612 × 792, one pixel per point, so the baseline at 700 from the bottom lies
        // 92 rows from the top.
        byte[] rgba = page.render(612, 792).rgba();
        int inked = 0;
        int stray = 0;
        for (int y = 0; y < 792; y++) {
            for (int x = 0; x < 612; x++) {
                // Each pixel is four bytes of RGBA, and only the red channel is tested.
                boolean dark = (rgba[(y * 612 + x) * 4] & 0xFF) < 128;
                // The four H stand between x 72 and 107 with their baseline at y 92 from the top.
                boolean inBox = x >= 70 && x <= 110 && y >= 80 && y <= 94;
                if (dark && inBox) {
                    inked++;
                } else if (dark) {
                    stray++;
                }
            }
        }
        assertTrue(inked > 50, "inked " + inked);
        // Any dark pixel outside the box around the text fails the test.
        assertEquals(0, stray);
    }

    @Test
    void fontFaceRendersGlyphs() throws IOException {
        // Loaded straight from the file, without a PDF.
        PdfFontFace face = PdfFontFace.load(DEJAVU);
        assertEquals("DejaVu Sans", face.familyName());
        assertTrue(face.glyphForChar('A') > 0);
        // Metrics are in font units, the units of unitsPerEm.
        assertEquals(2048, face.unitsPerEm());
        assertEquals(1901, face.ascent());
        assertEquals(-483, face.descent());
        PdfGlyphImage glyph = face.renderChar('A', 32);
        assertNotNull(glyph);
        // Only a lower bound is checked, because the bitmap's exact size depends on the
        // rasterizer.
        assertTrue(glyph.width() > 10 && glyph.height() > 10);
    }
}
