/*
 * Wraps the IOException from reading a font file; open(Path) throws it with error code 0.
 */
package xss.it.freetype;

import java.io.IOException;

/**
 * A font source could not be read.
 */
public class FontIOException extends FontException
{
    private static final long serialVersionUID = 1L;

    public FontIOException(String message, IOException cause)
    {
        super(message, cause);
    }
}
