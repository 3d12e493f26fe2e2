/*
 * Opens an inline one-field form, enables scripting with the Rhino engine and a host that records
 * alert messages, then runs AF* helper calls inside format and keystroke events of field f. The
 * tests check the value left in the event, the keystroke verdict and the recorded alerts. Each
 * helper opens a JsSessionScope in try-with-resources, so the scope is closed even when an
 * assertion inside fails.
 */
package com.daldevo.it.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xss.it.pdf.script.PdfScriptHost;
import xss.it.pdf.script.PdfScriptOptions;
import xss.it.pdf.script.RhinoEngineProvider;

/**
 * The script bindings: the AF* field helpers, run as scripts of a field's format and keystroke
 * events, and host errors raised in the script that caused them.
 */
class ScriptBindingsTest {

    /**
     * A catalog whose AcroForm has the single text field f with an empty value, an empty page
     * tree, no Info dictionary and no xref section; openSession asserts that open still succeeds.
     */
    private static final String FILE = """
            %PDF-1.7
            1 0 obj << /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [3 0 R] >> >> endobj
            2 0 obj << /Type /Pages /Kids [] /Count 0 >> endobj
            3 0 obj << /FT /Tx /T (f) /V () >> endobj
            trailer << /Root 1 0 R >>
            %%EOF
            """;

    /**
     * Gets every message passed to the host's alert, in order, so tests can tell which rejections
     * produced a message.
     */
    private final List<String> alerts = new ArrayList<>();
    private FormManager session;
    private FormField field;

    @BeforeEach
    void openSession() {
        CoreDocument document = new CoreDocument();
        assertTrue(document.open(ReadOnlySpanStream.of(FILE.getBytes(StandardCharsets.ISO_8859_1)), PdfKey.EMPTY));
        session = PdfScripting.enableScripting(document, PdfScriptOptions.defaults()
                .engine(new RhinoEngineProvider())
                .host(new PdfScriptHost() {
                    @Override
                    public AlertResult alert(String message, String title, AlertButtons buttons, AlertIcon icon) {
                        // Every alert answers OK, so a script never waits on a user.
                        alerts.add(message);
                        return AlertResult.OK;
                    }
                }));
        // The field is found by its name "f" at index 0 of the form.
        field = session.getFormState().getForm().getFieldAt(0, Chars.ofString("f"));
    }

    /** The value a format script leaves. */
    private String format(String value, String script) {
        // The format event writes its result into this one-element array, so slot[0] holds the
        // value the script left.
        Chars[] slot = {Chars.ofString(value)};
        try (ScriptHost.JsSessionScope scope = new ScriptHost.JsSessionScope(session.getJsSession())) {
            scope.handler().onFieldFormat(field, slot);
            // An empty Optional means the script raised no error; asserting it makes a failing
            // script fail the test rather than leave the old value.
            assertEquals(Optional.empty(), scope.handler().execute(Chars.ofString(script)));
        }
        return slot[0].toString();
    }

    /** Whether a keystroke script accepts {@code change} typed at the end of {@code value}, or the committed value. */
    private boolean keystroke(String value, String change, boolean willCommit, String script) {
        // The verdict starts true and the keystroke script sets it false to refuse the change.
        boolean[] rc = {true};
        try (ScriptHost.JsSessionScope scope = new ScriptHost.JsSessionScope(session.getJsSession())) {
            // Selection start and end are both value.length(), so change is typed at the end;
            // willCommit chooses between checking a partial entry and the whole committed value.
            scope.handler().onFieldKeystroke(new Chars[] {Chars.ofString(change)}, Chars.EMPTY, willCommit, false,
                    new int[] {value.length()}, new int[] {value.length()}, false, field,
                    new Chars[] {Chars.ofString(value)}, false, false, rc);
            assertEquals(Optional.empty(), scope.handler().execute(Chars.ofString(script)));
        }
        return rc[0];
    }

    @Test
    void numberAndPercentFormats() {
        // Two decimals, separator style 0 (comma thousands, dot decimal) and the currency placed
        // before the number: 1234.5 becomes $1,234.50.
        assertEquals("$1,234.50", format("1234.5", "AFNumber_Format(2, 0, 0, 0, '$', true)"));
        assertEquals("-$1,234.57", format("-1234.567", "AFNumber_Format(2, 0, 0, 0, '$', true)"));
        // Separator style 1 drops thousands separators and negative style 2 uses parentheses, so
        // -1234.567 rounds to (1234.6).
        assertEquals("(1234.6)", format("-1234.567", "AFNumber_Format(1, 1, 2, 0, '', false)"));
        // Separator style 2 reads and writes a comma decimal and dot thousands; with false the
        // currency string follows the number.
        assertEquals("1.234,50 EUR", format("1234,5", "AFNumber_Format(2, 2, 0, 0, ' EUR', false)"));
        // -0.001 rounds to zero at two decimals and shows no minus sign.
        assertEquals("$0.00", format("-0.001", "AFNumber_Format(2, 0, 0, 0, '$', true)"));
        assertEquals("", format("abc", "AFNumber_Format(2, 0, 0, 0, '$', true)"));
        // 0.256 times 100 is 25.6, shown with one decimal and a percent sign.
        assertEquals("25.6%", format("0.256", "AFPercent_Format(1, 0)"));
    }

    @Test
    void numberKeystrokesRefuseWhatIsNoNumber() {
        assertTrue(keystroke("12", ".", false, "AFNumber_Keystroke(2, 0, 0, 0, '', true)"));
        assertFalse(keystroke("12", "a", false, "AFNumber_Keystroke(2, 0, 0, 0, '', true)"));
        assertTrue(keystroke("12,5", "", true, "AFNumber_Keystroke(2, 2, 0, 0, '', true)"));
        // The refused partial keystroke on the line above produced no alert.
        assertTrue(alerts.isEmpty());
        // Only the committed value "1x" is refused with an alert naming field f.
        assertFalse(keystroke("1x", "", true, "AFNumber_Keystroke(2, 0, 0, 0, '', true)"));
        assertEquals(List.of("The value entered does not match the format of the field [ f ]"), alerts);
    }

    @Test
    void datesAreReadAndWrittenInTheirFormat() {
        assertEquals("03/07/2024", format("3/7/2024", "AFDate_FormatEx('mm/dd/yyyy')"));
        assertEquals("07-Mar-24", format("7-march-24", "AFDate_FormatEx('dd-mmm-yy')"));
        assertEquals("03/07/24", format("3/7/24", "AFDate_Format(2)"));
        // JavaScript months count from zero, so new Date(2024, 2, 7) is 7 March 2024, a Thursday.
        assertEquals("Thursday Thu", format("", "event.value = util.printd('dddd ddd', new Date(2024, 2, 7))"));
        assertTrue(keystroke("02/29/2024", "", true, "AFDate_KeystrokeEx('mm/dd/yyyy')"));
        // 2024 is a leap year, so 29 February is accepted while 30 February is refused with the
        // alert checked below.
        assertFalse(keystroke("02/30/2024", "", true, "AFDate_KeystrokeEx('mm/dd/yyyy')"));
        assertEquals(List.of("Invalid date / time: please ensure that the date / time exists.Field [ f ]"
                + " should match format mm/dd/yyyy"), alerts);
    }

    @Test
    void specialFormatsAndMasks() {
        // Ten digits get the area code in parentheses; seven digits, as on the next line, get only
        // the hyphenated number.
        assertEquals("(555) 123-4567", format("5551234567", "AFSpecial_Format(2)"));
        assertEquals("123-4567", format("1234567", "AFSpecial_Format(2)"));
        assertEquals("12345-6789", format("123456789", "AFSpecial_Format(1)"));
        assertFalse(keystroke("12", "a", false, "AFSpecial_Keystroke(0)"));
        assertFalse(keystroke("123-45-678", "", true, "AFSpecial_Keystroke(3)"));
        // In the mask AA-999, A stands for a letter and 9 for a digit: "1" after "AB-" falls on a
        // digit place, while after "A" it falls on a letter place.
        assertTrue(keystroke("AB-", "1", false, "AFSpecial_KeystrokeEx('AA-999')"));
        assertFalse(keystroke("A", "1", false, "AFSpecial_KeystrokeEx('AA-999')"));
        // Committed "AB-12" is one digit short of the mask.
        assertFalse(keystroke("AB-12", "", true, "AFSpecial_KeystrokeEx('AA-999')"));
        assertEquals(2, alerts.size());
    }

    @Test
    void aHostErrorStopsTheScriptWithClassAndMemberNamed() {
        try (ScriptHost.JsSessionScope scope = new ScriptHost.JsSessionScope(session.getJsSession())) {
            // The document-open event makes this refer to the document for the script below.
            scope.handler().onDocOpen(Chars.EMPTY);
            // The file has no Info dictionary, so reading this.info fails and the alert never runs.
            Optional<ScriptHost.ErrorResult> error = scope.handler().execute(Chars.ofString("this.info; app.alert('after');"));
            // The error message names the class and member, Document.info, that failed.
            assertTrue(error.orElseThrow().message().toString().contains("Document.info: Object no longer exists."),
                    error.toString());
        }
        // The failure stopped the script before app.alert ran.
        assertTrue(alerts.isEmpty());
    }
}
