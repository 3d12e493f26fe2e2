package xss.it.pdf.exceptions;

/**
 * Base of every exception the library raises. Unchecked, so callers catch it only where they
 * can act on it.
 */
public class PdfException extends RuntimeException
{
	/**
	 * Create with just a message.
	 *
	 * @param message description
	 */
	public PdfException(final String message)
	{
		super(message);
	}

	/**
	 * Create with a message and cause.
	 *
	 * @param message description
	 * @param cause   underlying exception
	 */
	public PdfException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
