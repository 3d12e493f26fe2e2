/*
 * Unchecked root of the shaping exceptions, so callers need not declare it; the second constructor
 * keeps the underlying cause.
 */
package xss.it.harfbuzz;

/**
 * Base class for everything that can go wrong when loading a font or shaping a string.
 */
public class ShapingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ShapingException(String message) {
        super(message);
    }

    public ShapingException(String message, Throwable cause) {
        super(message, cause);
    }
}
