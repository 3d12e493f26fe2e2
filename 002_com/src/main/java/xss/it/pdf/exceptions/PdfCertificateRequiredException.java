package xss.it.pdf.exceptions;

/**
 * Raised when a PDF needs a certificate to be opened.
 *
 * <p>Extends {@link PdfPasswordException} so {@code catch (PdfPasswordException)}
 * blocks also match it.
 */
public class PdfCertificateRequiredException extends PdfPasswordException
{
	/**
	 * Create with a message.
	 *
	 * @param message description
	 */
	public PdfCertificateRequiredException(final String message)
	{
		// Passes straight to PdfPasswordException, so no cause is attached here.
		super(message);
	}
}
