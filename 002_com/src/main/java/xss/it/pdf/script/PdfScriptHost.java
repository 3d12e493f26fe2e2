package xss.it.pdf.script;

import java.util.function.IntConsumer;

/**
 * Host surface for document-level JavaScript. Every method has a default, so a plain {@code PdfScriptHost() {}} runs scripts
 * with no side effects; override only what you wire to your environment.
 */
public interface PdfScriptHost {

    /** Alert buttons. */
    enum AlertButtons { OK, OK_CANCEL, YES_NO, YES_NO_CANCEL }

    /** Alert icon. */
    enum AlertIcon { ERROR, WARNING, QUESTION, STATUS, ASTERISK }

    /** Result of {@link #alert}. */
    enum AlertResult { OK, CANCEL, NO, YES }

    /** Shows an alert and returns the pressed button. The default returns {@link AlertResult#OK}. */
    default AlertResult alert(String message, String title, AlertButtons buttons, AlertIcon icon) {
        // Scripts that branch on the result always see OK, so with the default host they follow
        // the OK path and no dialog is shown.
        return AlertResult.OK;
    }

    /** Beeps with the given type. */
    default void beep(int type) {}

    /** Prompts for text. Returns the entered string, or {@code null} for cancel; the default returns {@code null}. */
    default String response(String question, String title, String defaultValue, String label, boolean password) {
        // Null is the cancel signal, so with the default host every prompt looks cancelled to the
        // script.
        return null;
    }

    /** Sends an email with the given data. */
    default void mail(byte[] data, boolean showUi, String to, String subject, String cc, String bcc, String message) {}

    /** Prints the document (optionally the given page range). */
    default void print(boolean showUi, int startPage, int endPage, boolean silent, boolean shrinkToFit,
            boolean printAsImage, boolean reverse, boolean annotations) {}

    /** Submits the given form data to {@code url}. */
    default void submitForm(byte[] data, String url) {}

    /** Jumps to a page index. */
    default void gotoPage(int pageIndex) {}

    /** Jumps to a page index with a zoom mode code and position fields. */
    default void goTo(int pageIndex, int zoomMode, float[] position) {}

    /** Opens the given URI. */
    default void openUri(String uri) {}

    /** Runs a named document action. The default does nothing. */
    default void namedAction(String name) {}

    /** Returns the path the script treats as the current document's file. Default empty. */
    default String filePath() { return ""; }

    /** Returns a file path chosen by the host, or empty to cancel. Default empty. */
    default String browseForFile() { return ""; }

    /** Schedules a callback to run after {@code elapseMillis}, returning a timer id. The default returns {@code 0}. */
    default int setTimer(int elapseMillis, IntConsumer callback) { return 0; }

    /** Cancels a timer created by {@link #setTimer}. No-op by default. */
    default void killTimer(int timerId) {}
}
