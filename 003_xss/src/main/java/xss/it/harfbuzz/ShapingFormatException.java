/*
 * Unchecked ShapingException subtype that carries only a message, with no cause attached.
 */
package xss.it.harfbuzz;

/**
 * Thrown when font data cannot be parsed.
 */
public class ShapingFormatException extends ShapingException {
    private static final long serialVersionUID = 1L;

    public ShapingFormatException(String message) {
        super(message);
    }
}
