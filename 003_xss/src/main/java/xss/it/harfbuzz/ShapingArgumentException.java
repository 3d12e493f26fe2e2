/*
 * Unchecked exception that Script.of and Script.forTag throw when the code or tag argument is
 * missing.
 */
package xss.it.harfbuzz;

/**
 * Thrown for an invalid argument to the shaping API.
 */
public class ShapingArgumentException extends ShapingException {
    private static final long serialVersionUID = 1L;

    public ShapingArgumentException(String message) {
        super(message);
    }
}
