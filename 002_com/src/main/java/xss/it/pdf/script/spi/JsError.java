package xss.it.pdf.script.spi;

import java.util.Objects;

/**
 * A script error reported by an engine run.
 *
 * @param line line number of the error
 * @param column column number of the error
 * @param message error description, never null
 */
public record JsError(int line, int column, String message) {

    /** @throws NullPointerException if {@code message} is null */
    public JsError {
        // Only message is checked; line and column accept any int, including zero or negative.
        Objects.requireNonNull(message, "message");
    }

    /** Line number of the error. */
    @Override public int line() { return line; }

    /** Column number of the error. */
    @Override public int column() { return column; }

    /** Error description, never null. */
    @Override public String message() { return message; }
}
