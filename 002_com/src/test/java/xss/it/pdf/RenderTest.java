package xss.it.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xss.it.pdf.document.PdfLayer;
import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.exceptions.PdfCancelledException;
import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.render.PdfImage;
import xss.it.pdf.render.PdfImageFormat;
import xss.it.pdf.render.PdfPage;
import xss.it.pdf.render.PdfRenderOptions;

/** Rendering pages to images (R6) and layers in rendering (R22), checked at known pixels. */
class RenderTest {

    private static final int WHITE = 0xFFFFFF;

    /** A one-page 100 x 100 pt document; {@code objects} are added first, as objects 3, 4, ... */
    private static byte[] page(String resources, String content, String pageEntries, String catalogEntries,
            String... objects) {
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
        int page = pdf.add("<< /Type /Page /Parent " + tree + " 0 R /MediaBox [0 0 100 100] /Resources << "
                + resources + " >> /Contents " + contents + " 0 R " + pageEntries + " >>");
        pdf.set(tree, "<< /Type /Pages /Kids [" + page + " 0 R] /Count 1 >>");
        pdf.set(catalog, "<< /Type /Catalog /Pages " + tree + " 0 R " + catalogEntries + " >>");
        return pdf.build("/Root " + catalog + " 0 R");
    }

    private static PdfImage render(byte[] file, PdfRenderOptions options) {
        try (PdfDocument document = PdfDocument.load(file)) {
            return document.page(0).render(100, 100, options);
        }
    }

    /** The RGB of pixel (x, y), x rightwards and y downwards from the top-left. */
    private static int rgb(PdfImage image, int x, int y) {
        byte[] rgba = image.rgba();
        int i = (y * image.width() + x) * 4;
        return (rgba[i] & 0xFF) << 16 | (rgba[i + 1] & 0xFF) << 8 | (rgba[i + 2] & 0xFF);
    }

    @Test
    void fillsStrokesAndClipsPaths() {
        PdfImage image = render(page("", "1 0 0 rg 10.5 10 30 30 re f\n"
                + "0 0 1 RG 4 w 60 20 m 90 20 l S\n"
                + "q 50 50 40 40 re W n 0 1 0 rg 0 0 100 100 re f Q\n"
                + "q 1 0 0 rg 4 0 0 4 0 0 cm 1 1 m 4 1 l 1 4 l h f Q\n"
                + "0 0 0 rg 10 60 30 30 re 20 70 10 10 re f* 0 0 0 RG 2 w [4 4] 0 d 60 40 m 100 40 l S", "", ""),
                PdfRenderOptions.defaults());
        assertEquals(100, image.width());
        assertEquals(0xFF0000, rgb(image, 25, 75));
        assertEquals(0x0000FF, rgb(image, 75, 80));
        assertEquals(WHITE, rgb(image, 75, 84));
        assertEquals(0x00FF00, rgb(image, 70, 30));
        // The green fill stops at the clip, and the path outside any shape stays white.
        assertEquals(WHITE, rgb(image, 5, 5));
        assertEquals(WHITE, rgb(image, 45, 55));
        // The triangle under a scaling matrix: inside near its right angle, outside past its slope.
        assertEquals(0xFF0000, rgb(image, 6, 93));
        assertEquals(WHITE, rgb(image, 7, 86));
        // An edge through the middle of a pixel leaves it half covered.
        int edge = rgb(image, 10, 75) >> 8 & 0xFF;
        assertTrue(edge > 100 && edge < 160, "half-covered edge pixel, green " + edge);
        // Even-odd leaves the inner square of two nested ones empty; the dash pattern leaves gaps.
        assertEquals(0x000000, rgb(image, 15, 25));
        assertEquals(WHITE, rgb(image, 25, 25));
        assertEquals(0x000000, rgb(image, 62, 60));
        assertEquals(WHITE, rgb(image, 66, 60));
    }

    @Test
    void paintsMeshShadingsWithinTheClip() {
        // One red free-form triangle (0,0) (100,50) (0,100); the clip keeps the left half.
        String mesh = "stream:/ShadingType 4 /ColorSpace /DeviceRGB /BitsPerCoordinate 8 /BitsPerComponent 8"
                + " /BitsPerFlag 8 /Decode [0 255 0 255 0 1 0 1 0 1]|" + new String(new byte[] {0, 0, 0, (byte) 255, 0, 0,
                        0, 100, 50, (byte) 255, 0, 0, 0, 0, 100, (byte) 255, 0, 0}, StandardCharsets.ISO_8859_1);
        PdfImage image = render(page("/Shading << /Sh 3 0 R >>", "q 0 0 50 100 re W n /Sh sh Q", "", "", mesh),
                PdfRenderOptions.defaults());
        assertEquals(0xFF0000, rgb(image, 25, 40));
        // The row through the middle vertex is filled too.
        assertEquals(0xFF0000, rgb(image, 25, 50));
        assertEquals(WHITE, rgb(image, 70, 40));
    }

    @Test
    void shadingBBoxKeepsTheClipMaskInPlace() {
        // A triangular clip (a mask, right of the diagonal) and a red axial shading whose /BBox is the
        // lower-right quarter: inside both it is red, in the clip but outside the BBox it stays white.
        String shading = "<< /ShadingType 2 /ColorSpace /DeviceRGB /Coords [0 0 100 0]"
                + " /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [1 0 0] /N 1 >>";
        PdfImage image = render(page("/Shading << /Sh " + shading + " /BBox [50 0 100 50] >> >>",
                "q 0 0 m 100 0 l 100 100 l h W n /Sh sh Q", "", ""), PdfRenderOptions.defaults());
        assertEquals(0xFF0000, rgb(image, 60, 60));
        assertEquals(WHITE, rgb(image, 40, 90));
        assertEquals(WHITE, rgb(image, 90, 30));
        // In a transparency group the half-covered edge pixel is half red over white, not dark red.
        image = render(page("/XObject << /Fm 3 0 R >>", "/Fm Do", "", "", "stream:/Type /XObject /Subtype /Form"
                + " /BBox [0 0 100 100] /Group << /S /Transparency >> /Resources << /Shading << /Sh " + shading
                + " >> >> >>|0 0 m 100 0 l 100 100 l h W n /Sh sh"), PdfRenderOptions.defaults());
        int edge = rgb(image, 39, 60);
        assertEquals(0xFF, edge >> 16);
        assertTrue(Math.abs((edge >> 8 & 0xFF) - 128) <= 2, Integer.toHexString(edge));
    }

    @Test
    void missingSerifFontIsDrawnWithTheRomanFace() {
        // A serif font that is neither embedded nor installed takes the Times stand-in, not Symbol.
        String font = "<< /Type /Font /Subtype /Type1 /BaseFont /%s"
                + " /FontDescriptor << /Type /FontDescriptor /FontName /%<s /Flags 34"
                + " /FontBBox [0 -200 1000 900] /ItalicAngle 0 /Ascent 900 /Descent -200 /CapHeight 700 /StemV 80 >> >>";
        PdfImage georgia = render(page("/Font << /F1 3 0 R >>", "BT /F1 30 Tf 5 40 Td (Hello) Tj ET", "", "",
                font.formatted("Georgia")), PdfRenderOptions.defaults());
        PdfImage times = render(page("/Font << /F1 3 0 R >>", "BT /F1 30 Tf 5 40 Td (Hello) Tj ET", "", "",
                font.formatted("Times-Roman")), PdfRenderOptions.defaults());
        assertArrayEquals(times.rgba(), georgia.rgba());
    }

    @Test
    void drawsImagesAndImageMasks() {
        // A 2 x 2 RGB image (red, green / blue, white) and a 2 x 2 mask painting two diagonal pixels.
        String image = "stream:/Type /XObject /Subtype /Image /Width 2 /Height 2 /ColorSpace /DeviceRGB "
                + "/BitsPerComponent 8|" + new String(new byte[] {(byte) 255, 0, 0, 0, (byte) 255, 0,
                        0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255}, StandardCharsets.ISO_8859_1);
        String mask = "stream:/Type /XObject /Subtype /Image /Width 2 /Height 2 /ImageMask true "
                + "/BitsPerComponent 1|" + new String(new byte[] {(byte) 0x80, 0x40}, StandardCharsets.ISO_8859_1);
        PdfImage rendered = render(page("/XObject << /Im1 3 0 R /Im2 4 0 R >>",
                "q 40 0 0 40 10 50 cm /Im1 Do Q 0 0 1 rg q 40 0 0 40 55 5 cm /Im2 Do Q", "", "", image, mask),
                PdfRenderOptions.defaults());
        assertEquals(0xFF0000, rgb(rendered, 15, 15));
        assertEquals(0x00FF00, rgb(rendered, 45, 15));
        assertEquals(0x0000FF, rgb(rendered, 15, 45));
        assertEquals(WHITE, rgb(rendered, 45, 45));
        // Mask samples of 0 paint in the fill colour, samples of 1 leave the page as it was.
        assertEquals(0x0000FF, rgb(rendered, 85, 65));
        assertEquals(WHITE, rgb(rendered, 65, 65));
        assertEquals(0x0000FF, rgb(rendered, 65, 85));
    }

    @Test
    void composesTransparencyAndBlendModes() {
        PdfImage image = render(page("/ExtGState << /Half << /ca 0.5 >> /Mul << /BM /Multiply >> "
                + "/Mask << /SMask << /S /Luminosity /G 3 0 R >> >> >>",
                "q /Half gs 1 0 0 rg 0 0 50 100 re f Q\n"
                + "0 1 1 rg 50 0 50 100 re f q /Mul gs 1 1 0 rg 50 0 50 50 re f Q\n"
                + "q /Mask gs 0 0 1 rg 0 0 50 30 re f Q", "", "",
                "stream:/Type /XObject /Subtype /Form /BBox [0 0 100 100] /Group << /S /Transparency >>"
                        + "|1 g 0 0 25 100 re f"), PdfRenderOptions.defaults());
        int half = rgb(image, 25, 50);
        assertEquals(0xFF, half >> 16);
        assertTrue(Math.abs((half >> 8 & 0xFF) - 128) <= 2, Integer.toHexString(half));
        // Yellow multiplied over cyan leaves green; cyan alone above it.
        assertEquals(0x00FF00, rgb(image, 75, 75));
        assertEquals(0x00FFFF, rgb(image, 75, 25));
        // The luminosity soft mask is white on the left quarter only, so the blue shows there alone.
        assertEquals(0x0000FF, rgb(image, 10, 90));
        assertEquals(half, rgb(image, 40, 90));
        // Type 3 glyphs take the fill alpha once, whether painted in the text colour (A) or their own (B).
        image = render(page("/ExtGState << /Half << /ca 0.5 >> >> /Font << /F1 3 0 R >>",
                "q /Half gs 1 0 0 rg BT /F1 50 Tf 0 0 Td (AB) Tj ET Q", "", "",
                "<< /Type /Font /Subtype /Type3 /FontBBox [0 0 1000 2000] /FontMatrix [0.001 0 0 0.001 0 0]"
                        + " /CharProcs << /A 4 0 R /B 5 0 R >> /FirstChar 65 /LastChar 66 /Widths [1000 1000]"
                        + " /Encoding << /Differences [65 /A /B] >> >>",
                "stream:|1000 0 0 0 1000 2000 d1 0 0 1000 2000 re f",
                "stream:|1000 0 d0 1 0 0 rg 0 0 1000 2000 re f"), PdfRenderOptions.defaults());
        assertEquals(half, rgb(image, 25, 50));
        assertEquals(half, rgb(image, 75, 50));
    }

    @Test
    void drawsTextWithTheFontGlyphs() {
        PdfImage image = render(page("/Font << /F1 3 0 R >>", "BT /F1 60 Tf 10 30 Td (H) Tj ET", "", "",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"), PdfRenderOptions.defaults());
        int dark = 0;
        for (int y = 20; y < 70; y++) {
            for (int x = 10; x < 60; x++) {
                dark += rgb(image, x, y) == 0 ? 1 : 0;
            }
        }
        // The H's two stems and bar are black; the counter between the stems stays white.
        assertTrue(dark > 300, "dark pixels " + dark);
        assertEquals(WHITE, rgb(image, 30, 35));
        assertEquals(WHITE, rgb(image, 80, 90));
        // Subpixel text (the default) gives the edges colour fringes; without it they are gray.
        PdfImage gray = render(page("/Font << /F1 3 0 R >>", "BT /F1 60 Tf 10 30 Td (H) Tj ET", "", "",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"), PdfRenderOptions.defaults().subpixelText(false));
        int fringed = 0;
        int tinted = 0;
        for (int y = 20; y < 70; y++) {
            for (int x = 10; x < 60; x++) {
                fringed += (rgb(image, x, y) >> 16) != (rgb(image, x, y) & 0xFF) ? 1 : 0;
                tinted += (rgb(gray, x, y) >> 16) != (rgb(gray, x, y) & 0xFF) ? 1 : 0;
            }
        }
        assertTrue(fringed > 0);
        assertEquals(0, tinted);

        // Text in clipping mode 7 paints nothing itself; the fill after it shows only inside the H.
        PdfImage clipped = render(page("/Font << /F1 3 0 R >>",
                "BT 7 Tr /F1 60 Tf 10 30 Td (H) Tj ET 1 0 0 rg 0 0 100 100 re f", "", "",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"), PdfRenderOptions.defaults());
        assertEquals(WHITE, rgb(clipped, 30, 35));
        assertEquals(WHITE, rgb(clipped, 80, 90));
        int red = 0;
        for (int x = 10; x < 60; x++) {
            red += rgb(clipped, x, 60) == 0xFF0000 ? 1 : 0;
        }
        assertTrue(red >= 6, "red pixels across the stems " + red);
    }

    @Test
    void rendersRegionsTurnedAndScaled() {
        byte[] file = page("", "1 0 0 rg 0 80 20 20 re f", "", "");
        try (PdfDocument document = PdfDocument.load(file)) {
            PdfPage page = document.page(0);
            PdfImage turned = page.render(100, 100, null, 1, PdfRenderOptions.defaults());
            // A quarter turn clockwise carries the top-left corner to the top-right.
            assertEquals(WHITE, rgb(turned, 5, 5));
            assertEquals(0xFF0000, rgb(turned, 95, 5));
            // The top-left quarter of the page, in points from the top-left, fills the image.
            PdfImage region = page.render(50, 50, new PdfRect(0, 0, 50, 50), 0, PdfRenderOptions.defaults());
            assertEquals(0xFF0000, rgb(region, 10, 10));
            assertEquals(WHITE, rgb(region, 30, 30));
            PdfImage scaled = page.renderAtScale(0.5f);
            assertEquals(50, scaled.width());
            assertEquals(50, scaled.height());
            int gray = rgb(page.render(100, 100, PdfRenderOptions.defaults().grayscale(true)), 10, 10);
            assertTrue((gray >> 16) == (gray & 0xFF) && gray != WHITE, Integer.toHexString(gray));

            assertThrows(PdfArgumentException.class, () -> page.render(0, 10));
            assertThrows(PdfArgumentException.class,
                    () -> page.render(10, 10, new PdfRect(0, 0, 0, 5), 0, PdfRenderOptions.defaults()));
            assertThrows(PdfArgumentException.class, () -> page.renderAtScale(Float.NaN));
            assertThrows(PdfCancelledException.class,
                    () -> page.render(10, 10, PdfRenderOptions.defaults().cancelWhen(() -> true)));
        }
    }

    @Test
    void hidesLayersAndAnnotationsOnRequest() {
        byte[] file = page("/Properties << /L1 3 0 R /L2 4 0 R >>",
                "/OC /L1 BDC 1 0 0 rg 0 50 100 50 re f EMC /OC /L2 BDC 0 0 1 rg 0 0 100 50 re f EMC",
                "/Annots [6 0 R]",
                "/OCProperties << /OCGs [3 0 R 4 0 R] /D << /ON [3 0 R] /OFF [4 0 R] >> >>",
                "<< /Type /OCG /Name (Top) >>", "<< /Type /OCG /Name (Bottom) >>",
                "stream:/Type /XObject /Subtype /Form /BBox [0 0 10 10]|0 g 0 0 10 10 re f",
                "<< /Type /Annot /Subtype /Square /Rect [45 45 55 55] /F 4 /AP << /N 5 0 R >> /Contents (note) >>");
        try (PdfDocument document = PdfDocument.load(file)) {
            List<PdfLayer> layers = document.layers();
            PdfPage page = document.page(0);
            PdfImage shown = page.render(100, 100);
            // The square's note has a closed pop-up, which draws nothing over the page.
            assertEquals(0xFF0000, rgb(shown, 50, 20));
            assertEquals(WHITE, rgb(shown, 50, 80));
            assertEquals(0x000000, rgb(shown, 50, 50));

            PdfImage swapped = page.render(100, 100, PdfRenderOptions.defaults()
                    .layerVisible(layers.get(0), false).layerVisible(layers.get(1), true).renderAnnotations(false));
            assertEquals(WHITE, rgb(swapped, 50, 20));
            assertEquals(0x0000FF, rgb(swapped, 50, 80));
            assertEquals(0x0000FF, rgb(swapped, 50, 52));

            PdfImage skipped = page.render(100, 100,
                    PdfRenderOptions.defaults().skipAnnotations(page.annotations().get(0)));
            assertEquals(0xFF0000, rgb(skipped, 50, 48));
        }
    }

    @Test
    void readsTheThumbnail() {
        String thumb = "stream:/Width 2 /Height 1 /ColorSpace /DeviceRGB /BitsPerComponent 8|"
                + new String(new byte[] {0, 0, (byte) 255, (byte) 255, 0, 0}, StandardCharsets.ISO_8859_1);
        try (PdfDocument document = PdfDocument.load(page("", "", "/Thumb 3 0 R", "", thumb))) {
            PdfImage image = document.page(0).thumbnail().orElseThrow();
            assertEquals(2, image.width());
            assertArrayEquals(new byte[] {0, 0, (byte) 255, (byte) 255, (byte) 255, 0, 0, (byte) 255}, image.rgba());
        }
        try (PdfDocument document = PdfDocument.load(page("", "", "", ""))) {
            assertTrue(document.page(0).thumbnail().isEmpty());
        }
    }

    @Test
    void encodesEveryImageFormat(@TempDir Path dir) throws IOException {
        byte[] rgba = new byte[4 * 4 * 4];
        for (int i = 0; i < 16; i++) {
            rgba[i * 4] = (byte) 255;
            rgba[i * 4 + 3] = (byte) 255;
        }
        PdfImage red = PdfImage.ofRgba(4, 4, rgba);
        for (PdfImageFormat format : PdfImageFormat.values()) {
            assertTrue(red.encode(format).length > 8, format.name());
        }
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(red.encode(PdfImageFormat.PNG)));
        assertEquals(0xFF0000, png.getRGB(2, 2) & 0xFFFFFF);
        int jpeg = ImageIO.read(new ByteArrayInputStream(red.encode(PdfImageFormat.JPEG, 90))).getRGB(1, 1);
        assertTrue((jpeg >> 16 & 0xFF) > 220 && (jpeg >> 8 & 0xFF) < 40, Integer.toHexString(jpeg));

        Path file = dir.resolve("page.bmp");
        red.write(file);
        assertEquals(0xFF0000, ImageIO.read(file.toFile()).getRGB(0, 0) & 0xFFFFFF);
        assertThrows(PdfArgumentException.class, () -> red.write(dir.resolve("page.txt")));

        byte[] tiff = PdfImage.encodeTiff(List.of(red, red));
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff))) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            assertEquals(2, reader.getNumImages(true));
        }
        assertThrows(PdfArgumentException.class, () -> PdfImage.encodeTiff(List.of()));
        assertTrue(Files.size(file) > 0);
    }
}
