package xss.it.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xss.it.pdf.OpenAndSaveTest.deflate;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import xss.it.pdf.content.PdfContentObject;
import xss.it.pdf.content.PdfFormObject;
import xss.it.pdf.content.PdfImageObject;
import xss.it.pdf.content.PdfPathObject;
import xss.it.pdf.content.PdfPathSegment;
import xss.it.pdf.content.PdfShadingObject;
import xss.it.pdf.content.PdfTextBlock;
import xss.it.pdf.content.PdfTextObject;
import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.render.PdfImage;
import xss.it.pdf.render.PdfPage;
import xss.it.pdf.render.PdfRenderOptions;
import xss.it.pdf.text.PdfExtractedTable;
import xss.it.pdf.text.PdfTextStripper;

/** Page geometry (R5) and the content objects of a page (R11), from pages written by the test. */
class ContentTest {

    /**
     * A one-page document; {@code objects} become objects 3, 4, ... ("stream:dict|data" for a
     * stream), then the content stream and the page.
     */
    static byte[] page(String pageEntries, String resources, String content, String... objects) {
        TestPdf pdf = new TestPdf();
        int catalog = pdf.reserve();
        int tree = pdf.reserve();
        for (String object : objects) {
            if (object.startsWith("stream:")) {
                int split = object.indexOf('|');
                pdf.stream(object.substring(7, split), object.substring(split + 1));
            } else {
                pdf.add(object);
            }
        }
        int contents = pdf.stream("", content);
        int page = pdf.add("<< /Type /Page /Parent " + tree + " 0 R " + pageEntries + " /Resources << " + resources
                + " >> /Contents " + contents + " 0 R >>");
        pdf.set(tree, "<< /Type /Pages /Kids [" + page + " 0 R] /Count 1 /MediaBox [0 0 200 100] >>");
        pdf.set(catalog, "<< /Type /Catalog /Pages " + tree + " 0 R >>");
        return pdf.build("/Root " + catalog + " 0 R");
    }

    static List<PdfContentObject> objects(byte[] file) {
        try (PdfDocument document = PdfDocument.load(file)) {
            return document.page(0).objects();
        }
    }

    static void assertColor(int r, int g, int b, PdfColor color) {
        assertEquals(List.of(r, g, b), List.of(color.red(), color.green(), color.blue()), color.toString());
    }

    static void assertRect(float x, float y, float w, float h, PdfRect rect) {
        assertEquals(x, rect.x(), 0.01f, rect.toString());
        assertEquals(y, rect.y(), 0.01f, rect.toString());
        assertEquals(w, rect.width(), 0.01f, rect.toString());
        assertEquals(h, rect.height(), 0.01f, rect.toString());
    }

    @Test
    void pageGeometryReadsInheritedBoxesAndRotation() {
        byte[] file = page("/CropBox [10 20 190 90] /Rotate -270", "", "");
        try (PdfDocument document = PdfDocument.load(file)) {
            PdfPage page = document.page(0);
            assertEquals(1, document.pageCount());
            assertEquals(90, page.rotation());
            // The visible area is the crop box; a quarter turn swaps its sides.
            assertEquals(70, page.widthPoints(), 0.01f);
            assertEquals(180, page.heightPoints(), 0.01f);
            assertRect(0, 0, 200, 100, page.mediaBox());
            assertRect(10, 10, 180, 70, page.cropBox());
        }
    }

    @Test
    void objectsListTextPathsImagesAndFormsInPaintingOrder() {
        byte[] file = page("", "/Font << /F1 3 0 R >> /XObject << /Im1 4 0 R /Fm1 5 0 R >>",
                "BT /F1 10 Tf 1 0 0 rg 20 30 Td (Hi) Tj ET\n"
                        + "0 0 1 RG 2 w [3 1] 0 d 10 10 m 110 10 l S\n"
                        + "q 0 1 0 rg 50 60 40 20 re f Q\n"
                        + "q 20 0 0 10 120 40 cm /Im1 Do Q\n"
                        + "/Fm1 Do",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "stream:/Type /XObject /Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceRGB /BitsPerComponent 8|"
                        + "\u00ff\u0000\u0000\u0000\u0000\u00ff",
                "stream:/Type /XObject /Subtype /Form /BBox [0 0 10 10] /Matrix [1 0 0 1 150 70]|0.5 g 0 0 10 10 re f");
        List<PdfContentObject> objects = objects(file);
        assertEquals(List.of(PdfContentObject.Kind.TEXT, PdfContentObject.Kind.PATH, PdfContentObject.Kind.PATH,
                PdfContentObject.Kind.IMAGE, PdfContentObject.Kind.FORM),
                objects.stream().map(PdfContentObject::kind).toList());
        for (int i = 0; i < objects.size(); i++) {
            assertEquals(i, objects.get(i).index());
        }

        PdfTextObject text = assertInstanceOf(PdfTextObject.class, objects.get(0));
        assertEquals("Hi", text.text());
        assertEquals("Helvetica", text.fontName());
        assertEquals(10, text.fontSize(), 0.01f);
        assertColor(255, 0, 0, text.color());

        PdfPathObject line = assertInstanceOf(PdfPathObject.class, objects.get(1));
        assertTrue(line.stroked());
        assertFalse(line.filled());
        assertColor(0, 0, 255, line.strokeColor());
        assertEquals(2, line.lineWidth(), 0.01f);
        assertEquals(List.of(3f, 1f), List.of(line.dashArray()[0], line.dashArray()[1]));
        // Page space puts the origin at the top-left, y growing downwards.
        List<PdfPathSegment> segments = line.segments();
        assertEquals(2, segments.size());
        assertEquals(PdfPathSegment.Kind.MOVE_TO, segments.get(0).kind());
        assertEquals(10, segments.get(0).end().x(), 0.01f);
        assertEquals(90, segments.get(0).end().y(), 0.01f);
        assertEquals(110, segments.get(1).end().x(), 0.01f);

        PdfPathObject box = assertInstanceOf(PdfPathObject.class, objects.get(2));
        assertTrue(box.filled());
        assertColor(0, 255, 0, box.fillColor());
        assertRect(50, 20, 40, 20, box.bounds());

        PdfImageObject image = assertInstanceOf(PdfImageObject.class, objects.get(3));
        assertEquals(2, image.pixelWidth());
        assertEquals(1, image.pixelHeight());
        assertEquals(20, image.width(), 0.01f);
        assertEquals(10, image.height(), 0.01f);
        assertRect(120, 50, 20, 10, image.bounds());

        PdfFormObject form = assertInstanceOf(PdfFormObject.class, objects.get(4));
        assertEquals(1, form.objects().size());
        PdfPathObject inner = assertInstanceOf(PdfPathObject.class, form.objects().get(0));
        assertColor(128, 128, 128, inner.fillColor());
        assertRect(150, 20, 10, 10, inner.bounds());
        assertNull(text.group());
    }

    /** The RGBA of pixel (x, y). */
    static int[] pixel(PdfImage image, int x, int y) {
        byte[] rgba = image.rgba();
        int at = (y * image.width() + x) * 4;
        return new int[] {rgba[at] & 0xFF, rgba[at + 1] & 0xFF, rgba[at + 2] & 0xFF, rgba[at + 3] & 0xFF};
    }

    static void assertPixel(int r, int g, int b, int[] pixel, int tolerance) {
        for (int i = 0; i < 3; i++) {
            assertEquals(new int[] {r, g, b}[i], pixel[i], tolerance, "channel " + i);
        }
        assertEquals(255, pixel[3]);
    }

    @Test
    void imagesDecodeFlateDctInlineAndNestedImages() throws IOException {
        BufferedImage picture = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                picture.setRGB(x, y, 0x3366CC);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpeg", jpeg);
        byte[] flate = deflate(new byte[] {(byte) 255, 0, 0, 0, (byte) 255, 0});

        byte[] file = page("", "/XObject << /Im1 3 0 R /Fm1 5 0 R >>",
                "q 80 0 0 80 0 0 cm /Im1 Do Q\n"
                        + "q 10 0 0 10 100 0 cm BI /W 2 /H 1 /CS /G /BPC 8 ID \u0000\u00ff EI Q\n"
                        + "q 50 0 0 10 120 20 cm /Fm1 Do Q",
                "stream:/Type /XObject /Subtype /Image /Width 8 /Height 8 /ColorSpace /DeviceRGB /BitsPerComponent 8"
                        + " /Filter /DCTDecode|" + new String(jpeg.toByteArray(), StandardCharsets.ISO_8859_1),
                "stream:/Type /XObject /Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceRGB /BitsPerComponent 8"
                        + " /Filter /FlateDecode|" + new String(flate, StandardCharsets.ISO_8859_1),
                "stream:/Type /XObject /Subtype /Form /BBox [0 0 1 1] /Resources << /XObject << /Im2 4 0 R >> >>|/Im2 Do");
        try (PdfDocument document = PdfDocument.load(file)) {
            List<PdfImageObject> images = document.page(0).images();
            assertEquals(3, images.size());

            PdfImage photo = images.get(0).decode();
            assertEquals(8, photo.width());
            assertPixel(0x33, 0x66, 0xCC, pixel(photo, 4, 4), 12);

            PdfImage gray = images.get(1).decode();
            assertEquals(2, gray.width());
            assertPixel(0, 0, 0, pixel(gray, 0, 0), 0);
            assertPixel(255, 255, 255, pixel(gray, 1, 0), 0);
            assertRect(100, 90, 10, 10, images.get(1).bounds());

            PdfImage nested = images.get(2).decode();
            assertPixel(255, 0, 0, pixel(nested, 0, 0), 0);
            assertPixel(0, 255, 0, pixel(nested, 1, 0), 0);
            assertRect(120, 70, 50, 10, images.get(2).bounds());
        }
    }

    /** The fill colour of each filled path of a page drawn with the given resources and content. */
    static List<PdfColor> fills(String resources, String content, String... objects) {
        return objects(page("", resources, content, objects)).stream()
                .map(o -> ((PdfPathObject) o).fillColor()).toList();
    }

    @Test
    void colourSpacesTurnComponentsIntoRgb() {
        List<PdfColor> colours = fills("/ColorSpace << /Ix [/Indexed /DeviceRGB 1 <FF000000FF00>]"
                        + " /Sp [/Separation /Spot /DeviceRGB << /FunctionType 2 /Domain [0 1] /C0 [1 1 1] /C1 [0 0 1] /N 1 >>]"
                        + " /Dn [/DeviceN [/A /B] /DeviceRGB 3 0 R]"
                        + " /Icc [/ICCBased 4 0 R] /Lab [/Lab << /WhitePoint [0.9505 1 1.089] >>]"
                        + " /Cal [/CalRGB << /WhitePoint [0.9505 1 1.089] >>] >>",
                "/Ix cs 1 sc 0 0 1 1 re f\n"
                        + "/Sp cs 0.5 sc 0 0 1 1 re f\n"
                        + "/Dn cs 0.8 0.3 sc 0 0 1 1 re f\n"
                        + "/Dn cs 0.2 0.3 scn 0 0 1 1 re f\n"
                        + "/Icc cs 0 0 1 sc 0 0 1 1 re f\n"
                        + "/Lab cs 100 0 0 sc 0 0 1 1 re f\n"
                        + "/Cal cs 1 0.5 0 sc 0 0 1 1 re f\n"
                        + "0 0 0 1 k 0 0 1 1 re f\n"
                        + "/DeviceGray cs 0 0 1 1 re f",
                // Tint transform in the PostScript calculator: red above 0.5, else a green of the tint.
                "stream:/FunctionType 4 /Domain [0 1 0 1] /Range [0 1 0 1 0 1]|{ pop dup 0.5 gt { pop 1 0 0 } { 0 exch 0 } ifelse }",
                // Not an ICC profile: the Alternate space is used.
                "stream:/N 3 /Alternate /DeviceRGB|not a profile");
        assertColor(0, 255, 0, colours.get(0));
        assertColor(128, 128, 255, colours.get(1));
        assertColor(255, 0, 0, colours.get(2));
        assertColor(0, 51, 0, colours.get(3));
        assertColor(0, 0, 255, colours.get(4));
        assertPixel(255, 255, 255, new int[] {colours.get(5).red(), colours.get(5).green(), colours.get(5).blue(), 255}, 2);
        assertColor(255, 128, 0, colours.get(6));
        // Full black ink through the CMYK profile table: a dark neutral.
        assertPixel(40, 40, 40, new int[] {colours.get(7).red(), colours.get(7).green(), colours.get(7).blue(), 255}, 8);
        // cs starts a space at its initial colour: black for DeviceGray.
        assertColor(0, 0, 0, colours.get(8));
    }

    @Test
    void objectsKeepTheirClipAndMarkedContent() {
        List<PdfContentObject> objects = objects(page("", "/Font << /F1 3 0 R >> /Shading << /Sh1 4 0 R >>",
                "/Span << /MCID 7 >> BDC BT /F1 12 Tf 20 20 Td (x) Tj ET EMC\n"
                        + "q 10 10 30 30 re W n 0 0 200 100 re f /Sh1 sh Q\n"
                        + "0 0 5 5 re f\n"
                        + "/Span << /MCID 8 >> BDC /Note /Missing BDC EMC 1 1 2 2 re f EMC",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /ShadingType 2 /ColorSpace /DeviceRGB /Coords [0 0 1 0]"
                        + " /Function << /FunctionType 2 /Domain [0 1] /C0 [0 0 0] /C1 [1 1 1] /N 1 >> >>"));
        assertEquals(5, objects.size());
        assertEquals(7L, objects.get(0).group());
        assertEquals("Span", objects.get(0).groupTag());
        assertNull(objects.get(1).group());
        // W n clips what follows to 10..40 x 10..40, that is y 60..90 from the top.
        assertRect(10, 60, 30, 30, objects.get(1).clip());
        PdfShadingObject shading = assertInstanceOf(PdfShadingObject.class, objects.get(2));
        assertRect(10, 60, 30, 30, shading.bounds());
        // Q restores the clip.
        assertNull(objects.get(3).clip());
        // A BDC whose property list is missing from the resources still pairs with its EMC.
        assertEquals(8L, objects.get(4).group());
    }

    @Test
    void savedGraphicsStateComesBackAfterQ() {
        List<PdfContentObject> objects = objects(page("", "",
                "1 0 0 rg 3 w q 0 0 1 rg 5 w 2 0 0 2 0 0 cm 0 0 10 10 re B Q 0 0 10 10 re B\n"
                        + "Q Q 0 0 1 1 re f"));
        PdfPathObject inside = (PdfPathObject) objects.get(0);
        PdfPathObject after = (PdfPathObject) objects.get(1);
        assertColor(0, 0, 255, inside.fillColor());
        assertEquals(5, inside.lineWidth(), 0.01f);
        // Stroked bounds: half the line width (5, scaled by 2) around the 20 x 20 square.
        assertRect(-5, 75, 30, 30, inside.bounds());
        assertColor(255, 0, 0, after.fillColor());
        assertEquals(3, after.lineWidth(), 0.01f);
        assertRect(-1.5f, 88.5f, 13, 13, after.bounds());
        // An unbalanced Q is ignored.
        assertColor(255, 0, 0, ((PdfPathObject) objects.get(2)).fillColor());
    }

    @Test
    void tablesAreFoundFromRulingsAndCellText() {
        StringBuilder content = new StringBuilder("0.5 w\n");
        for (int y = 50; y <= 90; y += 20) {
            content.append("10 ").append(y).append(" m 110 ").append(y).append(" l S\n");
        }
        for (int x = 10; x <= 110; x += 50) {
            content.append(x).append(" 50 m ").append(x).append(" 90 l S\n");
        }
        content.append("BT /F1 10 Tf 20 75 Td (North) Tj 50 0 Td (East) Tj -50 -20 Td (South) Tj 50 0 Td (West) Tj ET");
        byte[] file = page("", "/Font << /F1 3 0 R >>", content.toString(),
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        try (PdfDocument document = PdfDocument.load(file)) {
            List<PdfExtractedTable> tables = document.page(0).tables();
            assertEquals(1, tables.size());
            PdfExtractedTable table = tables.get(0);
            assertEquals(PdfExtractedTable.Kind.RULED, table.kind());
            assertEquals(2, table.rowCount());
            assertEquals(2, table.columnCount());
            assertEquals(List.of(List.of("North", "East"), List.of("South", "West")), table.rows());
            assertRect(10, 10, 100, 40, table.bounds());
        }
        // A horizontal rule 30 from the top does not split a word whose glyph edge lies at x 30.
        file = page("", "/Font << /F1 3 0 R >>", content.toString().replace("20 75 Td", "22.78 75 Td"),
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        try (PdfDocument document = PdfDocument.load(file)) {
            assertEquals(List.of("North", "East"), document.page(0).tables().get(0).rows().get(0));
        }
    }

    @Test
    void aRotatedPageIsReadInRowsAsExtractTextReadsIt() {
        byte[] file = page("/Rotate 90", "/Font << /F1 3 0 R >>",
                "10 50 100 40 re 10 70 m 110 70 l 60 50 m 60 90 l S"
                + " BT /F1 10 Tf 20 75 Td (North) Tj 50 0 Td (East) Tj -50 -20 Td (South) Tj 50 0 Td (West) Tj ET",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        try (PdfDocument document = PdfDocument.load(file)) {
            assertEquals(List.of(List.of("North", "East"), List.of("South", "West")), document.page(0).tables().get(0).rows());
            String text = PdfTextStripper.text(document.page(0));
            assertTrue(text.matches("\\s*North +East\\n\\s*South +West\\s*"), text);
        }
    }

    @Test
    void strokedBoundsReachTheMiterTipWithinTheMiterLimit() {
        List<PdfContentObject> objects = objects(page("", "",
                "2 w 0 0 m 50 10 l 0 20 l S 4 M 0 30 m 50 40 l 0 50 l S"));
        // The corner at x 50 is sharp: its miter is about 5.1 half widths long, within the limit
        // of 10 but beyond a limit of 4, which bevels it.
        assertEquals(55.1f, objects.get(0).bounds().right(), 0.1f);
        assertEquals(51f, objects.get(1).bounds().right(), 0.01f);
    }

    @Test
    void textStateMovesGlyphs() {
        List<PdfContentObject> objects = objects(page("", "/Font << /F1 3 0 R >>",
                "BT /F1 10 Tf 10 10 Td 200 Tz (A) Tj ET\n"
                        + "BT /F1 10 Tf 100 Tz 10 30 Td [(A) -1000 (A)] TJ ET\n"
                        + "BT /F1 10 Tf 2 Tc 10 50 Td (AA) Tj ET\n"
                        + "BT /F1 10 Tf 3 Tr 10 70 Td (a\\) \\(b) Tj ET",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
        // Helvetica's A is 667/1000 wide.
        assertEquals(13.34f, objects.get(0).bounds().width(), 0.01f);
        assertEquals(23.34f, objects.get(1).bounds().width(), 0.01f);
        assertEquals(15.34f, objects.get(2).bounds().width(), 0.01f);
        PdfTextObject escaped = (PdfTextObject) objects.get(3);
        assertEquals("a) (b", escaped.text());
        assertTrue(escaped.invisible());
    }

    @Test
    void textBlocksGroupLinesOfTextObjects() {
        byte[] file = page("", "/Font << /F1 3 0 R >>",
                "BT /F1 10 Tf 12 TL 20 80 Td (First line) Tj T* (Second line) Tj ET",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        try (PdfDocument document = PdfDocument.load(file)) {
            PdfPage page = document.page(0);
            assertTrue(page.contentEditable());
            List<PdfTextBlock> blocks = page.textBlocks();
            assertEquals(1, blocks.size());
            PdfTextBlock block = blocks.get(0);
            assertEquals(List.of("First line", "Second line"), block.lines().stream().map(l -> l.text()).toList());
            assertEquals(12, block.lineSpacing(), 0.5f);
            assertEquals("Helvetica", block.runs().get(0).fontName());
            assertEquals(20, block.bounds().x(), 0.5f);
        }
        // Text that starts at the page's left edge.
        file = page("", "/Font << /F1 3 0 R >>", "BT /F1 10 Tf 0 50 Td (Edge) Tj ET",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        try (PdfDocument document = PdfDocument.load(file)) {
            List<PdfTextBlock> blocks = document.page(0).textBlocks();
            assertEquals(List.of("Edge"), blocks.stream().map(b -> b.lines().get(0).text()).toList());
        }
    }

    @Test
    void graphicsStateParametersResolveIndirectValues() {
        List<PdfContentObject> objects = objects(page("", "/ExtGState << /GS1 << /ca 0.5 /LW 3 0 R /D 4 0 R >> >>",
                "1 0 0 rg /GS1 gs 0 0 10 10 re B", "4", "[[4 2] 1]"));
        PdfPathObject path = (PdfPathObject) objects.get(0);
        assertEquals(127, path.fillColor().alpha());
        assertEquals(255, path.strokeColor().alpha());
        assertEquals(4, path.lineWidth(), 0.01f);
        assertEquals(2, path.dashArray().length);
        assertEquals(1, path.dashPhase(), 0.01f);
    }

    @Test
    void patternsPaintTheirTilesAndShadings() {
        byte[] file = page("", "/Pattern << /P1 3 0 R /P2 4 0 R /P3 5 0 R >> /ColorSpace << /Un [/Pattern /DeviceRGB] >>",
                "/Pattern cs /P1 scn 0 0 50 50 re f\n"
                        + "/Un cs 0 0 1 /P2 scn 50 0 50 50 re f\n"
                        + "/Pattern cs /P3 scn 100 0 100 50 re f",
                // Coloured tiles: a red 5 x 5 square in each 10 x 10 cell.
                "stream:/PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 10 10] /XStep 10 /YStep 10 /Resources << >>"
                        + "|1 0 0 rg 0 0 5 5 re f",
                // Uncoloured tiles take the colour given with scn.
                "stream:/PatternType 1 /PaintType 2 /TilingType 1 /BBox [0 0 10 10] /XStep 10 /YStep 10 /Resources << >>"
                        + "|0 0 5 5 re f",
                // An axial shading from black at x 100 to white at x 200.
                "<< /PatternType 2 /Shading << /ShadingType 2 /ColorSpace /DeviceGray /Coords [100 0 200 0]"
                        + " /Function << /FunctionType 2 /Domain [0 1] /C0 [0] /C1 [1] /N 1 >> >> >>");
        PdfImage image;
        try (PdfDocument document = PdfDocument.load(file)) {
            image = document.page(0).render(200, 100, PdfRenderOptions.defaults());
        }
        // Pixel rows run downwards: user y 2 is row 97.
        assertPixel(255, 0, 0, pixel(image, 2, 97), 0);
        assertPixel(255, 255, 255, pixel(image, 7, 97), 0);
        assertPixel(255, 0, 0, pixel(image, 12, 87), 0);
        assertPixel(0, 0, 255, pixel(image, 52, 97), 0);
        assertPixel(255, 255, 255, pixel(image, 57, 92), 0);
        assertPixel(64, 64, 64, pixel(image, 125, 75), 6);
        assertPixel(191, 191, 191, pixel(image, 175, 75), 6);
        // Nothing is painted above the filled rectangles.
        assertPixel(255, 255, 255, pixel(image, 125, 25), 0);
    }

    @Test
    void inlineImageDataRunsToEI() {
        byte[] file = page("", "",
                // Filtered data has no known length and ends at EI; an unknown colour space paints
                // nothing; parsing goes on after either image.
                "q 10 0 0 10 0 0 cm BI /W 2 /H 1 /CS /RGB /BPC 8 /F /AHx ID 0000FF FF0000> EI Q\n"
                        + "BI /W 1 /H 1 /CS /Missing /BPC 8 ID x EI\n"
                        + "0 0 1 1 re f");
        List<PdfContentObject> objects = objects(file);
        assertEquals(List.of(PdfContentObject.Kind.IMAGE, PdfContentObject.Kind.PATH),
                objects.stream().map(PdfContentObject::kind).toList());
        PdfImage image = ((PdfImageObject) objects.get(0)).decode();
        assertPixel(0, 0, 255, pixel(image, 0, 0), 0);
        assertPixel(255, 0, 0, pixel(image, 1, 0), 0);
    }
}
