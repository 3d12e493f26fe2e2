package xss.it.pdf.exceptions;

/**
 * Raised when a licensed capability is invoked without a license.
 */
public class PdfLicenseException extends PdfException
{
	/**
	 * @param message human-readable explanation
	 */
	public PdfLicenseException(final String message)
	{
		// Message only; raised without a cause.
		super(message);
	}
}
