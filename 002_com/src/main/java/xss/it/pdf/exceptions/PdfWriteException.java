package xss.it.pdf.exceptions;

/**
 * The document could not be written.
 */
public class PdfWriteException extends PdfException
{
	/**
	 * Create with just a message.
	 *
	 * @param message description
	 */
	public PdfWriteException(final String message)
	{
		super(message);
	}
}
