package xss.it.pdf.exceptions;

/**
 * A font could not be loaded: the bytes are not a usable font, so there is
 * no face to hand out.
 *
 * <p>{@link xss.it.pdf.font.PdfSystemFonts#find(String, boolean, boolean)} does
 * not use this type; it returns {@code Optional.empty()} instead.
 */
public class PdfFontException extends PdfException
{
	/**
	 * Create with a message.
	 *
	 * @param message description
	 */
	public PdfFontException(final String message)
	{
		super(message);
	}

	/**
	 * Create with a message and cause.
	 *
	 * @param message description
	 * @param cause   underlying exception
	 */
	public PdfFontException(final String message, final Throwable cause)
	{
		// Use this form when a lower-level failure explains why the bytes were rejected, so its
		// trace is kept.
		super(message, cause);
	}
}
