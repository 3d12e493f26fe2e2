/*
 * Drives document JavaScript through PdfDocument with a Rhino engine provider and a recording
 * host. The tests check what scripts did through the alerts and URIs the host collected and
 * through field values. Every test after the first calls enableScripting with an engine before any
 * action runs. The first test shows that with default options and no engine, both enabling and
 * running open actions throw PdfStateException. Documents are built as raw PDF objects, and their
 * references assume objects numbered 1, 2, ... in the order they are added.
 */
package xss.it.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import xss.it.pdf.action.PdfActionTrigger;
import xss.it.pdf.document.PdfSaveOptions;
import xss.it.pdf.exceptions.PdfStateException;
import xss.it.pdf.form.PdfFormField;
import xss.it.pdf.script.PdfScriptHost;
import xss.it.pdf.script.PdfScriptOptions;
import xss.it.pdf.script.RhinoEngineProvider;

/** Document JavaScript through the public API, with an engine the caller hands in. */
class PdfScriptingTest {

    /** A host that records the alerts scripts show. */
    private static final class RecordingHost implements PdfScriptHost {
        /**
         * Both lists keep calls in order, so tests compare them with the expected sequence of
         * events.
         */
        final List<String> alerts = new ArrayList<>();
        final List<String> uris = new ArrayList<>();

        @Override
        public AlertResult alert(String message, String title, AlertButtons buttons, AlertIcon icon) {
            alerts.add(message);
            // Every alert answers OK without a user, so the script carries on.
            return AlertResult.OK;
        }

        @Override
        public void openUri(String uri) {
            uris.add(uri);
        }
    }

    /**
     * One 200 x 200 page with a text field "amount" at (10, 10)-(150, 40) (keystroke
     * AFNumber_Keystroke, format AFNumber_Format, pointer and focus scripts) and a link to a URI at
     * (10, 100)-(150, 130); the catalog's open and will-save actions and the page's open action are
     * scripts.
     */
    private static byte[] formDocument(String openScript) {
        TestPdf pdf = new TestPdf();
        // The doubled backslashes put \( and \) into the PDF, so parentheses inside a script do
        // not end the literal string that holds it. openScript is pasted in raw and must escape
        // its own parentheses.
        pdf.add("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] /DA (/Helv 10 Tf 0 g) >>"
                + " /OpenAction << /S /JavaScript /JS (" + openScript + ") >>"
                + " /AA << /WS << /S /JavaScript /JS (app.alert\\(event.name + ' ' + event.type\\);) >> >> >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Annots [4 0 R 5 0 R]"
                + " /AA << /O << /S /JavaScript /JS (app.alert\\(event.name + ' ' + event.type\\);) >> >> >>");
        // The /AA keys E, D, U, Fo and Bl hold the mouse enter, down, up, focus and blur actions.
        // /K checks each keystroke and /F formats the shown value; with 2 decimals and '$', 1234.5
        // shows as $1,234.50.
        pdf.add("<< /Type /Annot /Subtype /Widget /FT /Tx /T (amount) /V () /Rect [10 10 150 40] /P 3 0 R /F 4"
                + " /DA (/Helv 10 Tf 0 g) /AA << /E " + field("Mouse Enter") + " /D " + field("Mouse Down") + " /U " + field("Mouse Up")
                + " /Fo " + field("Focus") + " /Bl " + field("Blur") + " /K << /S /JavaScript /JS (AFNumber_Keystroke\\(2, 0, 0, 0, '$', true\\);) >>"
                + " /F << /S /JavaScript /JS (AFNumber_Format\\(2, 0, 0, 0, '$', true\\);) >> >> >>");
        // The link lies 60 points above the field, so no point hits both.
        pdf.add("<< /Type /Annot /Subtype /Link /Rect [10 100 150 130] /A << /S /URI /URI (https://example.org/) >> >>");
        return pdf.build("/Root 1 0 R");
    }

    /** An action that alerts the event's name and field, when a script is said to run for {@code event}. */
    private static String field(String event) {
        // The /AA key the result is placed under decides when it runs; the alert then reads, for
        // example, 'Mouse Down amount'.
        return "<< /S /JavaScript /JS (app.alert\\(event.name + ' ' + event.targetName\\);) >>";
    }

    private static String amount(PdfDocument document) {
        return field(document, "amount").value();
    }

    private static PdfFormField field(PdfDocument document, String name) {
        // orElseThrow throws NoSuchElementException when no field has the name; if several match,
        // the first wins.
        return document.form().fields().stream().filter(f -> f.name().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void withoutAProviderScriptingCannotBeEnabled() {
        try (PdfDocument document = new PdfDocument(formDocument("app.alert\\('never'\\);"))) {
            // PdfScriptOptions.defaults() supplies no engine, so enabling fails and scripting
            // stays off.
            assertThrows(PdfStateException.class, () -> document.enableScripting(PdfScriptOptions.defaults()));
            assertFalse(document.scriptingEnabled());
            assertThrows(PdfStateException.class, document::runOpenActions);
        }
    }

    @Test
    void openActionSetsAFieldThroughItsKeystrokeAndFormatScripts() {
        RecordingHost host = new RecordingHost();
        try (PdfDocument document = new PdfDocument(formDocument(
                "var f = this.getField\\('amount'\\); f.value = '1234.5'; f.value = 'abc'; app.alert\\(f.value\\);"))) {
            document.enableScripting(PdfScriptOptions.defaults().engine(new RhinoEngineProvider()).host(host));
            assertTrue(document.scriptingEnabled());
            // The open script assigns '1234.5', which the keystroke script accepts, and then
            // 'abc', which it refuses with an alert. It finally alerts the value that remained.
            document.runOpenActions();
            // The keystroke script accepts 1234.5 and refuses "abc", which leaves the value.
            assertEquals("1234.5", amount(document));
            assertEquals(List.of("The value entered does not match the format of the field [ amount ]", "1234.5"),
                    host.alerts);
            // The format script's text is what the field's appearance shows (stored, not compressed).
            String saved = new String(document.save(new PdfSaveOptions("1.7", false, 0)), StandardCharsets.ISO_8859_1);
            assertTrue(saved.contains("($1,234.50) Tj"), saved);
        }
    }

    @Test
    void documentAndPageActionsSeeTheirEvent() {
        RecordingHost host = new RecordingHost();
        try (PdfDocument document = new PdfDocument(formDocument(""))) {
            document.enableScripting(PdfScriptOptions.defaults().engine(new RhinoEngineProvider()).host(host));
            // SAVE_DOCUMENT runs the catalog's /WS action and OPEN_PAGE runs the page's /O action.
            // Each alerts event.name and event.type, giving 'WillSave Doc' and 'Open Page' in call
            // order.
            document.runDocumentAction(PdfActionTrigger.SAVE_DOCUMENT);
            document.runPageAction(0, PdfActionTrigger.OPEN_PAGE);
            assertEquals(List.of("WillSave Doc", "Open Page"), host.alerts);
        }
    }

    @Test
    void pointerEventsRunTheFieldsActionsAndActivateLinks() {
        RecordingHost host = new RecordingHost();
        try (PdfDocument document = new PdfDocument(formDocument(""))) {
            document.enableScripting(PdfScriptOptions.defaults().engine(new RhinoEngineProvider()).host(host));
            // Device points: y runs down from the top of the page.
            assertTrue(document.formMouseMove(0, 50, 175, 0));
            assertTrue(document.formMouseDown(0, 50, 175, 0));
            assertTrue(document.formMouseUp(0, 50, 175, 0));
            assertTrue(document.formKillFocus());
            // The expected order shows the field gaining focus before its mouse-down action runs,
            // so Focus comes ahead of Mouse Down. Killing focus adds Blur.
            assertEquals(List.of("Mouse Enter amount", "Focus amount", "Mouse Down amount", "Mouse Up amount", "Blur amount"),
                    host.alerts);
            // The point over the field is not on a link, so nothing opens. Device y 85 is PDF y
            // 115, inside the link's 100-130 band, and that activation hands the link's URI to the
            // host.
            assertFalse(document.activateLink(0, 50, 175, 0));
            assertTrue(document.activateLink(0, 50, 85, 0));
            assertEquals(List.of("https://example.org/"), host.uris);
        }
    }

    @Test
    void settingAnAddendRunsTheCalculationOrder() {
        TestPdf pdf = new TestPdf();
        // /CO lists only the total field, so its /C calculate script is the one that runs when a
        // value changes.
        pdf.add("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R 5 0 R 6 0 R] /CO [6 0 R] /DA (/Helv 10 Tf 0 g) >> >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Annots [4 0 R 5 0 R 6 0 R] >>");
        pdf.add("<< /Type /Annot /Subtype /Widget /FT /Tx /T (a) /V () /Rect [10 10 60 30] /P 3 0 R >>");
        pdf.add("<< /Type /Annot /Subtype /Widget /FT /Tx /T (b) /V () /Rect [70 10 120 30] /P 3 0 R >>");
        pdf.add("<< /Type /Annot /Subtype /Widget /FT /Tx /T (total) /V () /Rect [130 10 180 30] /P 3 0 R"
                + " /AA << /C << /S /JavaScript /JS (AFSimple_Calculate\\('SUM', ['a', 'b']\\);) >> >> >>");
        try (PdfDocument document = new PdfDocument(pdf.build("/Root 1 0 R"))) {
            document.enableScripting(PdfScriptOptions.defaults().engine(new RhinoEngineProvider()).host(new RecordingHost()));
            field(document, "a").setValue("2");
            field(document, "b").setValue("3.5");
            // Setting a and b runs the calculation, which sums them: 2 + 3.5 gives 5.5.
            assertEquals("5.5", field(document, "total").value());
        }
    }
}
