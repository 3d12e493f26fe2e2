/*
 * Builds an AcroForm document whose five field dictionaries double as their own widget
 * annotations, then reads, fills, saves, exports and imports them through the form API. document()
 * writes the static nameField as a side effect, so fillsSavesAndReopens must call it before
 * reading that number. Values set on one loaded document are checked again after a save and
 * reload, or carried to a fresh copy through FDF export and import. A separate file with
 * hand-numbered objects drives push-button actions with mouse events once scripting is enabled.
 */
package xss.it.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.exceptions.PdfException;
import xss.it.pdf.exceptions.PdfLicenseException;
import xss.it.pdf.form.PdfForm;
import xss.it.pdf.form.PdfFormField;
import xss.it.pdf.form.PdfFormFieldType;
import xss.it.pdf.form.PdfFormWidget;
import xss.it.pdf.script.PdfScriptOptions;
import xss.it.pdf.script.RhinoEngineProvider;

/** Filling forms: fields, values, check boxes, choices, reset, FDF, appearances, widgets (R13). */
class FormsTest {
    /** The object number of the text field "name", whose widget is the field itself. */
    private static int nameField;

    private static byte[] document() {
        TestPdf pdf = new TestPdf();
        int catalog = pdf.reserve();
        int tree = pdf.reserve();
        int page = pdf.reserve();
        // Registered under /Helv in the form's /DR, so every /DA string that names /Helv can be
        // resolved when appearances are drawn.
        int helvetica = pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        // On and off appearances for the 20-by-20 check box: the on state fills a square and the
        // off state draws nothing.
        int on = pdf.stream("/Type /XObject /Subtype /Form /BBox [0 0 20 20]", "0 0 1 rg 2 2 16 16 re f");
        int off = pdf.stream("/Type /XObject /Subtype /Form /BBox [0 0 20 20]", "");
        // Appended to every field, so each dictionary is also a widget annotation on the page with
        // print flag 4 set.
        String widget = " /Type /Annot /Subtype /Widget /F 4 /P " + page + " 0 R";
        nameField = pdf.add("<< /FT /Tx /T (name) /V (Ada) /DV (Ada) /DA (/Helv 12 Tf 0 g) /Rect [50 350 250 380]" + widget + " >>");
        // /Ff 2 is the required flag. With no /V this field keeps the form incomplete until it is
        // filled.
        int email = pdf.add("<< /FT /Tx /T (email) /Ff 2 /DA (/Helv 10 Tf 0 g) /Rect [50 310 250 340]" + widget + " >>");
        int agree = pdf.add("<< /FT /Btn /T (agree) /V /Off /AS /Off /Rect [50 270 70 290] /MK << /CA (4) >>"
            + " /AP << /N << /Yes " + on + " 0 R /Off " + off + " 0 R >> >>" + widget + " >>");
        // /Ff 131072 is bit 18, which the read test expects to give a combo box.
        int color = pdf.add("<< /FT /Ch /Ff 131072 /T (color) /Opt [(red) (green) (blue)] /V (red) /DA (/Helv 10 Tf 0 g)"
            + " /Rect [50 230 250 260]" + widget + " >>");
        // /Ff 2097152 is bit 22, multi-select. Each option pair holds the export value and then
        // the label, so options() gives s, l and optionLabels() gives Small, Large.
        int size = pdf.add("<< /FT /Ch /Ff 2097152 /T (size) /Opt [[(s) (Small)] [(l) (Large)]] /DA (/Helv 10 Tf 0 g)"
            + " /Rect [50 150 250 220]" + widget + " >>");
        String fields = nameField + " 0 R " + email + " 0 R " + agree + " 0 R " + color + " 0 R " + size + " 0 R";
        // The same five references fill /Annots and /Fields in the same order, so widget index 2
        // and the third field are both agree.
        pdf.set(page, "<< /Type /Page /Parent " + tree + " 0 R /MediaBox [0 0 300 400] /Annots [" + fields + "] >>");
        pdf.set(tree, "<< /Type /Pages /Kids [" + page + " 0 R] /Count 1 >>");
        pdf.set(catalog, "<< /Type /Catalog /Pages " + tree + " 0 R /AcroForm << /Fields [" + fields + "]"
            + " /DA (/Helv 0 Tf 0 g) /DR << /Font << /Helv " + helvetica + " 0 R >> >> >> >>");
        return pdf.build("/Root " + catalog + " 0 R");
    }

    private static Map<String, PdfFormField> fields(PdfDocument document) {
        // A LinkedHashMap keeps the order of form().fields(); a repeated name would replace the
        // earlier field.
        Map<String, PdfFormField> fields = new LinkedHashMap<>();
        for (PdfFormField field : document.form().fields()) {
            fields.put(field.name(), field);
        }
        return fields;
    }

    @Test
    void readsFieldsAndWidgets() {
        try (PdfDocument document = PdfDocument.load(document())) {
            Map<String, PdfFormField> fields = fields(document);
            assertEquals(List.of("name", "email", "agree", "color", "size"), List.copyOf(fields.keySet()));
            assertEquals(PdfFormFieldType.TEXT_FIELD, fields.get("name").type());
            assertEquals("Ada", fields.get("name").value());
            assertTrue(fields.get("email").required());
            assertFalse(fields.get("email").readOnly());
            assertEquals(PdfFormFieldType.CHECK_BOX, fields.get("agree").type());
            assertFalse(fields.get("agree").checked());
            assertEquals(PdfFormFieldType.COMBO_BOX, fields.get("color").type());
            assertEquals(List.of("red", "green", "blue"), fields.get("color").options());
            assertEquals(List.of("Small", "Large"), fields.get("size").optionLabels());
            assertEquals(List.of("s", "l"), fields.get("size").options());

            List<PdfFormWidget> widgets = document.page(0).formWidgets();
            assertEquals(5, widgets.size());
            assertEquals("agree", widgets.get(2).field().name());
            // The width comes from the /Rect of agree: 70 - 50 = 20.
            assertEquals(20f, widgets.get(2).width(), 0.01f);
            // A required field without a value leaves the form incomplete.
            assertFalse(document.form().isComplete());
        }
    }

    @Test
    void fillsSavesAndReopens() {
        byte[] saved;
        try (PdfDocument document = PdfDocument.load(document())) {
            Map<String, PdfFormField> fields = fields(document);
            fields.get("name").setValue("Grace");
            fields.get("email").setValue("grace@example.org");
            fields.get("agree").setChecked(true);
            // Index 2 of red, green, blue selects blue. Index 7 below lies outside the three
            // options and is rejected.
            fields.get("color").selectOption(2);
            fields.get("size").setSelectedOptions(List.of(1));
            assertTrue(document.form().isComplete());
            assertThrows(PdfArgumentException.class, () -> fields.get("color").selectOption(7));

            // The appearance of the filled text field is drawn again with the new value.
            String appearance = new String(document.object(nameField).orElseThrow().get("AP").orElseThrow()
                .get("N").orElseThrow().resolve().orElseThrow().streamData(), StandardCharsets.ISO_8859_1);
            // The value may be written either as a literal or as a hex string, so both forms are
            // accepted.
            assertTrue(appearance.contains("Grace") || appearance.contains("4772616365"), appearance);
            saved = document.save();
        }
        try (PdfDocument reopened = PdfDocument.load(saved)) {
            Map<String, PdfFormField> fields = fields(reopened);
            assertEquals("Grace", fields.get("name").value());
            assertTrue(fields.get("agree").checked());
            assertTrue(reopened.page(0).formWidgets().get(2).checked());
            assertEquals("blue", fields.get("color").value());
            assertEquals(List.of(1), fields.get("size").selectedOptionIndices());

            // reset restores the /DV default rather than clearing the value.
            fields.get("name").reset();
            assertEquals("Ada", fields.get("name").value());
        }
    }

    @Test
    void exportsAndImportsFdf() {
        byte[] fdf;
        try (PdfDocument source = PdfDocument.load(document())) {
            Map<String, PdfFormField> fields = fields(source);
            fields.get("name").setValue("Lin");
            fields.get("agree").setChecked(true);
            fields.get("size").setSelectedOptions(List.of(0, 1));
            // The export is taken while the source is open; the bytes outlive it and feed a
            // freshly loaded copy.
            fdf = source.form().exportData();
        }
        assertTrue(new String(fdf, StandardCharsets.ISO_8859_1).startsWith("%FDF"));
        try (PdfDocument target = PdfDocument.load(document())) {
            PdfForm form = target.form();
            // importData returns a count, which must cover at least the filled text field and the
            // check box.
            assertTrue(form.importData(fdf) >= 2);
            Map<String, PdfFormField> fields = fields(target);
            assertEquals("Lin", fields.get("name").value());
            assertTrue(fields.get("agree").checked());
            assertEquals(List.of(0, 1), fields.get("size").selectedOptionIndices());
            assertThrows(PdfException.class, () -> form.importData("not fdf".getBytes(StandardCharsets.US_ASCII)));
        }
    }

    @Test
    void buttonClicksResetAndHideFields() {
        TestPdf pdf = new TestPdf();
        // Objects are added in order, so the hard-coded references 1 to 6 match the catalog, the
        // tree, the page, the text field and the two push buttons (/Ff 65536).
        pdf.add("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R 5 0 R 6 0 R] /DA (/Helv 10 Tf 0 g) >> >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Annots [4 0 R 5 0 R 6 0 R] >>");
        String widget = " /Type /Annot /Subtype /Widget /P 3 0 R /F 4 /DA (/Helv 10 Tf 0 g)";
        pdf.add("<< /FT /Tx /T (name) /V (Grace) /DV (Ada) /Rect [10 150 190 180]" + widget + " >>");
        pdf.add("<< /FT /Btn /Ff 65536 /T (reset) /Rect [10 10 90 40] /A << /S /ResetForm >>" + widget + " >>");
        pdf.add("<< /FT /Btn /Ff 65536 /T (hide) /Rect [110 10 190 40] /A << /S /Hide /T (name) >>" + widget + " >>");
        try (PdfDocument document = PdfDocument.load(pdf.build("/Root 1 0 R"))) {
            // Button actions run only after scripting has been enabled with an engine.
            document.enableScripting(PdfScriptOptions.defaults().engine(new RhinoEngineProvider()));
            // Device points: y runs down from the top of the page.
            assertTrue(document.formMouseDown(0, 50, 175, 0));
            assertTrue(document.formMouseUp(0, 50, 175, 0));
            assertEquals("Ada", fields(document).get("name").value());
            assertFalse(document.page(0).annotations().get(0).hidden());
            // x 150 at the same height falls in the hide button [110 10 190 40]. Its /Hide action
            // targets the name field, which is the page's first annotation.
            assertTrue(document.formMouseUp(0, 150, 175, 0));
            assertTrue(document.page(0).annotations().get(0).hidden());
        }
    }

    @Test
    void formStructureEditsAreLicenceGated() {
        try (PdfDocument document = PdfDocument.load(document())) {
            assertThrows(PdfLicenseException.class, document::flattenForm);
        }
    }
}
