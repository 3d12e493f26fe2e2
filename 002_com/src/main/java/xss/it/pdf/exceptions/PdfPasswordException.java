package xss.it.pdf.exceptions;

/**
 * Raised when an encrypted PDF is opened without the correct decryption material.
 */
public class PdfPasswordException extends PdfException
{
	/**
	 * Create with a message only.
	 *
	 * @param message description
	 */
	public PdfPasswordException(final String message)
	{
		// PdfCertificateRequiredException reaches this constructor too, so catches of this type
		// see both failures.
		super(message);
	}

	/**
	 * Create with a message and an underlying cause.
	 *
	 * @param message description
	 * @param cause   the exception that triggered this wrap
	 */
	public PdfPasswordException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
