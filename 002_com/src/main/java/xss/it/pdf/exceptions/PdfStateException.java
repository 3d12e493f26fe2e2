package xss.it.pdf.exceptions;

/**
 * The requested operation is not valid in the current state. Extends
 * {@link PdfException} so {@code catch (PdfException)} still matches.
 */
public class PdfStateException extends PdfException
{
	/**
	 * Create with just a message.
	 *
	 * @param message description
	 */
	public PdfStateException(final String message)
	{
		// Subclasses such as PdfValueRejectedException share this base, so catching
		// PdfStateException also catches rejected values.
		super(message);
	}

	/**
	 * Create with a message and cause.
	 *
	 * @param message description
	 * @param cause   underlying exception
	 */
	public PdfStateException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
