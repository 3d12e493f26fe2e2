package xss.it.pdf.exceptions;

/**
 * The data is not a PDF that can be read: the file structure or an object could not be parsed.
 */
public class PdfParseException extends PdfException
{
	/**
	 * Create with just a message.
	 *
	 * @param message description
	 */
	public PdfParseException(final String message)
	{
		super(message);
	}

	/**
	 * Create with a message and cause.
	 *
	 * @param message description
	 * @param cause   underlying exception
	 */
	public PdfParseException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
