package com.daldevo.it.pdf;

/**
 * The application services that document scripts reach through a form session: dialogs, sound,
 * mail, printing, page changes, form submission and file paths.
 */
public interface FormEngine {

    /** Shows an alert; returns the pressed button: 1 OK, 2 Cancel, 3 No, 4 Yes. */
    int showDialog(Chars text, Chars caption, int style, int option);

    /** Asks for a response and copies it as UTF-16LE into {@code buffer}; returns the byte count. */
    int showInputDialog(Chars text, Chars caption, Chars initialValue, Chars label, boolean masked,
            byte[] buffer);

    /** Beeps. */
    void playSound(int kind);

    /** Sends the data by mail. */
    void sendDocument(byte[] data, boolean interactive, Chars to, Chars subject, Chars cc, Chars bcc,
            Chars message);

    /** Prints pages {@code startPage} to {@code endPage}. */
    void printDocument(boolean interactive, int startPage, int endPage, boolean silent,
            boolean shrinkToFit, boolean asImage, boolean reverse, boolean annotations);

    /** Goes to a page. */
    void showPage(int page);

    /** Submits form data to the target {@code url}. */
    void submitForm(byte[] data, Chars url);

    /**
     * Copies the current document's path, NUL-terminated, into {@code buffer} when it is large
     * enough; returns the size it needs.
     */
    int getFilePath(byte[] buffer);

    /** Like {@link #getFilePath}, for a path the user chooses. */
    int browseForFile(byte[] buffer);
}
