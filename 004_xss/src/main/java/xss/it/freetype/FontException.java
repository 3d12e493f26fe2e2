/*
 * Unchecked root of every failure in this package. It carries an optional integer error code
 * alongside the message and cause, so one catch handles all of them. The two shorter constructors
 * set the code to 0.
 */
package xss.it.freetype;

/**
 * The base of every failure this library reports.
 *
 * The raw FreeType-style error code, when there is one, stays available for
 * diagnostics. Subclasses mark a broken argument contract, data that cannot be
 * read as a font, a failure reading the source, and an operation on an object in
 * a state that does not permit it.
 */
public class FontException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * 0 means no underlying code. loadGlyph and render store the nonzero result code of the failed
     * call here.
     */
    private final int errorCode;

    public FontException(String message)
    {
        this(message, 0, null);
    }

    public FontException(String message, Throwable cause)
    {
        this(message, 0, cause);
    }

    public FontException(String message, int errorCode, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** @return the FreeType error code this failure originated from, or {@code 0} when none applies */
    public int errorCode()
    {
        return errorCode;
    }
}
