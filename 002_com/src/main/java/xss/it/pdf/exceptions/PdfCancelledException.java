package xss.it.pdf.exceptions;

/**
 * Raised when an operation was cancelled.
 */
public class PdfCancelledException extends PdfException
{
	/**
	 * Message only; there is no constructor that takes a cause.
	 */
	public PdfCancelledException(final String message)
	{
		super(message);
	}
}
