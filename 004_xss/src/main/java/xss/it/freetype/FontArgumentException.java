/*
 * Unchecked failure thrown when a caller passes null or an argument outside a method's contract;
 * built through FontException(String), so its errorCode is always 0.
 */
package xss.it.freetype;

/**
 * A caller broke a documented contract: a {@code null} required argument, a negative
 * face index, or a table tag that is not four characters. Such a defect is a
 * programming error, not a data error.
 */
public class FontArgumentException extends FontException
{
    private static final long serialVersionUID = 1L;

    public FontArgumentException(String message)
    {
        super(message);
    }
}
