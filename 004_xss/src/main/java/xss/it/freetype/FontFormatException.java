/*
 * Thrown when bytes cannot become a face: without a code when no driver accepts them, and with
 * code 0 plus the cause when parsing or unwrapping fails.
 */
package xss.it.freetype;

/**
 * The font bytes could not be used as a font: no driver recognized them, or they
 * are damaged past reading.
 */
public class FontFormatException extends FontException
{
    private static final long serialVersionUID = 1L;

    public FontFormatException(String message)
    {
        super(message);
    }

    public FontFormatException(String message, int errorCode, Throwable cause)
    {
        super(message, errorCode, cause);
    }
}
