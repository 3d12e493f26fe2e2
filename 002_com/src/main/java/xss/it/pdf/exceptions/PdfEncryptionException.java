package xss.it.pdf.exceptions;

/**
 * Raised when encrypting a document fails.
 */
public class PdfEncryptionException extends PdfException
{
	/**
	 * Create with a message.
	 *
	 * @param message description
	 */
	public PdfEncryptionException(final String message)
	{
		super(message);
	}

	/**
	 * Create with a message and cause.
	 *
	 * @param message description
	 * @param cause   underlying exception
	 */
	public PdfEncryptionException(final String message, final Throwable cause)
	{
		// Keeps the cause so the underlying failure stays in the stack trace.
		super(message, cause);
	}
}
