/*
 * Unchecked ShapingException subtype whose only constructor takes both a message and an underlying
 * cause.
 */
package xss.it.harfbuzz;

/**
 * Thrown when reading font data fails.
 */
public class ShapingIOException extends ShapingException {
    private static final long serialVersionUID = 1L;

    public ShapingIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
