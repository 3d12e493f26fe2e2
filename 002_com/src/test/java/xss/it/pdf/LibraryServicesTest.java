/*
 * Checks library services that need no document: probing image dimensions from encoded bytes,
 * reporting whether SVG support is present, and refusing each writing job that needs a licence.
 * Images are produced on the fly by ImageIO, so each format's header carries known dimensions. The
 * licence checks cover methods on a loaded document as well as static factories for tables,
 * barcodes, redactions, text replacements and SVG.
 */
package xss.it.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import xss.it.pdf.barcode.PdfBarcode;
import xss.it.pdf.exceptions.PdfImageException;
import xss.it.pdf.exceptions.PdfLicenseException;
import xss.it.pdf.redact.PdfRedaction;
import xss.it.pdf.render.PdfImageSize;
import xss.it.pdf.render.PdfPage;
import xss.it.pdf.render.PdfSvg;
import xss.it.pdf.table.PdfTable;
import xss.it.pdf.text.PdfTextReplacement;

/** The image size probe (R28), SVG availability (R29) and the licence gate of the writing jobs. */
class LibraryServicesTest {

    /**
     * Writes a blank RGB image of the given size in the named ImageIO format. A plain RGB type
     * without alpha lets the jpg writer accept it.
     */
    private static byte[] encode(String format, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    @Test
    void probesImageSizes() throws IOException {
        assertEquals(new PdfImageSize(33, 17), PdfPage.imageSize(encode("png", 33, 17)));
        assertEquals(new PdfImageSize(40, 25), PdfPage.imageSize(encode("jpg", 40, 25)));
        assertEquals(new PdfImageSize(7, 9), PdfPage.imageSize(encode("gif", 7, 9)));
        assertEquals(new PdfImageSize(12, 5), PdfPage.imageSize(encode("bmp", 12, 5)));
        // Sixty-four zero bytes match no image header, so the probe fails with PdfImageException.
        assertThrows(PdfImageException.class, () -> PdfPage.imageSize(new byte[64]));
    }

    @Test
    void svgNeedsTheOptionalModule() {
        // The SVG module is not on the class path of this build.
        assertFalse(PdfSvg.available());
    }

    @Test
    void writingJobsAreLicenceGated() {
        // Each call inside the block must throw on the loaded document; the factories below are
        // checked without any document.
        try (PdfDocument document = PdfDocument.load(TestPdf.pages("", 100, 100))) {
            assertThrows(PdfLicenseException.class, () -> document.addPage(100, 100));
            assertThrows(PdfLicenseException.class, () -> document.page(0).rotate(1));
            assertThrows(PdfLicenseException.class, () -> document.encrypt("u", "o"));
            assertThrows(PdfLicenseException.class, () -> document.addLayer("layer"));
            assertThrows(PdfLicenseException.class, document::removeJavaScript);
            assertThrows(PdfLicenseException.class, () -> document.importPagesBooklet(document));
            assertThrows(PdfLicenseException.class, () -> document.tagged(true));
        }
        assertThrows(PdfLicenseException.class, () -> PdfTable.of(2));
        assertThrows(PdfLicenseException.class, () -> PdfBarcode.qrCode("x"));
        assertThrows(PdfLicenseException.class, () -> PdfRedaction.of());
        assertThrows(PdfLicenseException.class, () -> PdfTextReplacement.of("a", "b"));
        assertThrows(PdfLicenseException.class, () -> PdfSvg.of("<svg/>"));
    }
}
