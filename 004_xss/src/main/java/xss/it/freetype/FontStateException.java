/*
 * Signals a call on an object whose state forbids it, such as reading a superseded Glyph or asking
 * the format of an unknown driver.
 */
package xss.it.freetype;

/**
 * The object is in a state that does not permit the operation.
 */
public class FontStateException extends FontException
{
    private static final long serialVersionUID = 1L;

    public FontStateException(String message)
    {
        super(message);
    }
}
