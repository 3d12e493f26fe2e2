/*
 * Builds a one-page PDF with eleven annotations of different subtypes and an embedded file, loads
 * it through PdfDocument and checks the typed annotation objects, hit testing and FDF/XFDF export.
 * document() reserves numbers for the catalog, page tree and page first, so every annotation can
 * carry /P to the page before the page object is written; set() fills the reserved objects last.
 * Each test loads the bytes afresh inside try-with-resources, so the document is closed when the
 * test ends.
 */
package xss.it.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import xss.it.pdf.annotations.PdfAnnotation;
import xss.it.pdf.annotations.PdfAnnotationFormat;
import xss.it.pdf.annotations.PdfCaretAnnotation;
import xss.it.pdf.annotations.PdfFileAttachmentAnnotation;
import xss.it.pdf.annotations.PdfFreeTextAnnotation;
import xss.it.pdf.annotations.PdfHighlightAnnotation;
import xss.it.pdf.annotations.PdfInkAnnotation;
import xss.it.pdf.annotations.PdfLineAnnotation;
import xss.it.pdf.annotations.PdfLinkAnnotation;
import xss.it.pdf.annotations.PdfPolygonAnnotation;
import xss.it.pdf.annotations.PdfSquareAnnotation;
import xss.it.pdf.annotations.PdfStampAnnotation;
import xss.it.pdf.annotations.PdfTextNoteAnnotation;
import xss.it.pdf.exceptions.PdfLicenseException;
import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.render.PdfPage;

/** Reading annotations of every kind, hit testing, raw entries and FDF/XFDF export (R12). */
class AnnotationsTest {

    private static byte[] document() {
        TestPdf pdf = new TestPdf();
        int catalog = pdf.reserve();
        int tree = pdf.reserve();
        int page = pdf.reserve();
        // The order of these bodies, followed by the five in more, is the order of /Annots and so
        // the index each test reads.
        String[] annotations = {
            "/Subtype /Text /Rect [10 10 30 30] /Contents (Note text) /T (Ada) /Name /Comment /Open true /NM (note-1) /C [1 0 0] /F 4",
            "/Subtype /Highlight /Rect [50 50 150 70] /QuadPoints [50 70 150 70 50 50 150 50] /C [1 1 0] /T (Bob) /Contents (marked) /F 4",
            "/Subtype /Polygon /Rect [200 200 260 260] /Vertices [200 200 260 200 230 260] /IC [0 0 1] /C [0 0 0] /F 4",
            "/Subtype /Line /Rect [10 100 110 120] /L [10 110 110 110] /LE [/OpenArrow /None] /F 4",
            "/Subtype /Link /Rect [10 300 100 320] /A << /S /URI /URI (https://example.org/) >> /Border [0 0 0]",
            "/Subtype /Ink /Rect [100 300 200 380] /InkList [[110 310 150 370 190 310]] /C [0 0 1] /F 4"};
        StringBuilder refs = new StringBuilder();
        for (String body : annotations) {
            // add returns the new object's number, which is appended as "n 0 R" to the text of the
            // /Annots array.
            refs.append(pdf.add("<< /Type /Annot " + body + " /P " + page + " 0 R >>")).append(" 0 R ");
        }
        // The stream's data "attached" is what the file attachment's fileBytes must return,
        // reached through the file specification's /EF /F.
        int file = pdf.stream("/Type /EmbeddedFile", "attached");
        int spec = pdf.add("<< /Type /Filespec /F (notes.txt) /UF (notes.txt) /Desc (Notes) /EF << /F " + file + " 0 R >> >>");
        String[] more = {
            "/Subtype /FreeText /Rect [20 200 120 240] /Contents (Typed) /DA (/Helv 9 Tf 0 0 1 rg) /Q 1"
                + " /IT /FreeTextCallout /CL [10 190 20 210 20 220] /LE /OpenArrow /RD [2 3 4 5] /F 4",
            "/Subtype /Stamp /Rect [150 20 250 60] /Name /Approved /Rotate 90 /F 4",
            "/Subtype /Square /Rect [150 100 200 150] /IC [0 1 0] /BS << /W 3 /D [4 2] /S /D >> /F 4",
            "/Subtype /FileAttachment /Rect [260 20 270 30] /Name /Paperclip /FS " + spec + " 0 R /F 4",
            "/Subtype /Caret /Rect [260 50 270 60] /Sy /P /F 4"};
        for (String body : more) {
            refs.append(pdf.add("<< /Type /Annot " + body + " /P " + page + " 0 R >>")).append(" 0 R ");
        }
        // The page's /Annots lists all eleven references; the MediaBox is 300 wide and 400 high,
        // which sets the flip of y in hit testing.
        pdf.set(page, "<< /Type /Page /Parent " + tree + " 0 R /MediaBox [0 0 300 400] /Annots [" + refs + "] >>");
        pdf.set(tree, "<< /Type /Pages /Kids [" + page + " 0 R] /Count 1 >>");
        pdf.set(catalog, "<< /Type /Catalog /Pages " + tree + " 0 R >>");
        return pdf.build("/Root " + catalog + " 0 R");
    }

    @Test
    void readsEveryKindWithItsEntries() {
        try (PdfDocument document = PdfDocument.load(document())) {
            PdfPage page = document.page(0);
            List<PdfAnnotation> annotations = page.annotations();
            // Six annotations from the first array plus five from the second.
            assertEquals(11, annotations.size());

            PdfTextNoteAnnotation note = assertInstanceOf(PdfTextNoteAnnotation.class, annotations.get(0));
            assertEquals("Note text", note.contents());
            assertEquals("Ada", note.author());
            assertEquals("note-1", note.name());
            assertEquals("Comment", note.iconName());
            assertTrue(note.open());
            // /C [1 0 0] has components from 0 to 1, which scale to 255 0 0.
            assertEquals(PdfColor.of(255, 0, 0), note.color());
            // Rect [10 10 30 30] spans 20 on x.
            assertEquals(20f, note.width(), 0.01f);

            PdfHighlightAnnotation highlight = assertInstanceOf(PdfHighlightAnnotation.class, annotations.get(1));
            assertEquals(1, highlight.quadPoints().size());
            // Eight QuadPoints numbers make one quadrilateral, from x 50 to 150, so 100 wide.
            assertEquals(100f, highlight.quadPoints().get(0).width(), 0.01f);

            // Reading a polygon stores its vertices without the licence-gated setter.
            PdfPolygonAnnotation polygon = assertInstanceOf(PdfPolygonAnnotation.class, annotations.get(2));
            assertEquals(3, polygon.vertices().size());

            PdfLineAnnotation line = assertInstanceOf(PdfLineAnnotation.class, annotations.get(3));
            assertEquals("OpenArrow", line.startStyle());
            // /L runs from (10, 110) to (110, 110), a length of 100 on x.
            assertEquals(100f, Math.abs(line.x2() - line.x1()), 0.01f);

            PdfLinkAnnotation link = assertInstanceOf(PdfLinkAnnotation.class, annotations.get(4));
            assertEquals("https://example.org/", link.uri());

            PdfInkAnnotation ink = assertInstanceOf(PdfInkAnnotation.class, annotations.get(5));
            // The single /InkList path has six numbers, so three points.
            assertEquals(3, ink.strokes().get(0).size());

            PdfFreeTextAnnotation freeText = assertInstanceOf(PdfFreeTextAnnotation.class, annotations.get(6));
            assertEquals("/Helv 9 Tf 0 0 1 rg", freeText.defaultAppearance());
            // /Q 1 is centred text.
            assertEquals(PdfFreeTextAnnotation.ALIGN_CENTER, freeText.quadding());
            // The font name comes from the Tf operand of /DA, without its slash.
            assertEquals("Helv", freeText.fontName());
            assertEquals(PdfFreeTextAnnotation.INTENT_CALLOUT, freeText.intent());
            // /CL has six numbers, so three callout points.
            assertEquals(3, freeText.callout().size());
            assertEquals("OpenArrow", freeText.calloutEnding());
            // The text box is the rectangle less /RD: 100 - 2 - 4 wide, 40 - 3 - 5 high.
            assertEquals(94f, freeText.textBox().width(), 0.01f);
            assertEquals(32f, freeText.textBox().height(), 0.01f);

            PdfStampAnnotation stamp = assertInstanceOf(PdfStampAnnotation.class, annotations.get(7));
            assertEquals("Approved", stamp.iconName());
            // /Rotate 90 is read as the stamp's rotation.
            assertEquals(90, stamp.rotation());
            PdfSquareAnnotation square = assertInstanceOf(PdfSquareAnnotation.class, annotations.get(8));
            assertEquals(PdfColor.of(0, 255, 0), square.interiorColor());
            // /BS gives width 3 and dash array [4 2], so two dash entries.
            assertEquals(3f, square.borderWidth(), 0.01f);
            assertEquals(2, square.dashPattern().length);
            PdfFileAttachmentAnnotation attachment = assertInstanceOf(PdfFileAttachmentAnnotation.class, annotations.get(9));
            assertEquals("notes.txt", attachment.fileName());
            assertEquals("Notes", attachment.description());
            assertEquals("attached", new String(attachment.fileBytes(), StandardCharsets.US_ASCII));
            // /Sy /P gives the caret symbol P.
            assertEquals("P", assertInstanceOf(PdfCaretAnnotation.class, annotations.get(10)).symbol());

            // entry reads the raw dictionary entry as a node; text() of the string /NM is note-1.
            assertEquals("note-1", note.entry("NM").orElseThrow().text());
            assertFalse(note.entry("Missing").isPresent());

            // Edits are licence-gated.
            assertThrows(PdfLicenseException.class, () -> note.setContents("changed"));
            // Setting vertices is refused, although reading them above needed no licence.
            assertThrows(PdfLicenseException.class, () -> polygon.setVertices(List.of()));
        }
    }

    @Test
    void findsTheAnnotationUnderAPoint() {
        try (PdfDocument document = PdfDocument.load(document())) {
            PdfPage page = document.page(0);
            PdfAnnotation note = page.annotations().get(0);
            // Page coordinates have their origin at the top left: the note spans y 370 to 390.
            float x = note.x() + note.width() / 2;
            // Rect [10 10 30 30] flipped in a 400-high page spans y 370 to 390, so the centre is x
            // 20, y 380.
            float y = note.y() + note.height() / 2;
            assertTrue(note.hitTest(x, y, 0));
            // x 120 lies outside the note's x range of 10 to 30.
            assertFalse(note.hitTest(x + 100, y, 0));
            assertInstanceOf(PdfTextNoteAnnotation.class, page.annotationAt(x, y).orElseThrow());
            // Point (295, 5) is y 395 in PDF space; no annotation rectangle covers it.
            assertTrue(page.annotationAt(295, 5).isEmpty());
        }
    }

    @Test
    void exportsCommentsAsFdfAndXfdf() {
        try (PdfDocument document = PdfDocument.load(document())) {
            // ISO-8859-1 maps each FDF byte to one character, so markers such as %FDF-1.2 match as
            // plain text.
            String fdf = new String(document.exportAnnotations(PdfAnnotationFormat.FDF), StandardCharsets.ISO_8859_1);
            assertTrue(fdf.startsWith("%FDF-1.2"));
            assertTrue(fdf.contains("/Highlight") && fdf.contains("Note text"), fdf);
            // Links are not comments.
            assertFalse(fdf.contains("/Link"));

            // XFDF is XML, decoded as UTF-8.
            String xfdf = new String(document.exportAnnotations(PdfAnnotationFormat.XFDF), StandardCharsets.UTF_8);
            assertTrue(xfdf.contains("<highlight"), xfdf);
            assertTrue(xfdf.contains("title=\"Ada\""), xfdf);
            assertTrue(xfdf.contains("<contents>Note text</contents>"), xfdf);
            // The polygon's vertex pairs are joined with commas and the points with semicolons.
            assertTrue(xfdf.contains("<vertices>200,200;260,200;230,260</vertices>"), xfdf);

            // Each of the ten comments carries its page index.
            assertEquals(10, fdf.split("/Page 0").length - 1);
        }
    }
}
