package xss.it.pdf.exceptions;

/**
 * Raised when an image cannot be decoded.
 */
public class PdfImageException extends PdfException
{
	private final String format;
	private final long offset;

	/**
	 * Create with a message and the byte offset it was detected at.
	 *
	 * @param format  short format name
	 * @param message description
	 * @param offset  byte offset, or a negative value when unknown
	 */
	public PdfImageException(final String format, final String message, final long offset)
	{
		// Offset 0 is a real position and is printed; only negative offsets are left out. Example:
		// ("PNG", "bad chunk", 33) gives "PNG: bad chunk (at byte 33)", and offset -1 gives "PNG:
		// bad chunk".
		super(offset >= 0 ? format + ": " + message + " (at byte " + offset + ")"
				: format + ": " + message);
		this.format = format;
		this.offset = offset;
	}

	/**
	 * Create with a message, byte offset and underlying cause.
	 *
	 * @param format  short format name
	 * @param message description
	 * @param offset  byte offset, or a negative value when unknown
	 * @param cause   underlying exception
	 */
	public PdfImageException(final String format, final String message, final long offset, final Throwable cause)
	{
		// Same message rule as the three-argument constructor; keep the two in step.
		super(offset >= 0 ? format + ": " + message + " (at byte " + offset + ")"
				: format + ": " + message, cause);
		this.format = format;
		this.offset = offset;
	}

	/**
	 * The image format that was being decoded.
	 *
	 * @return short format name
	 */
	public String format()
	{
		return format;
	}

	/**
	 * Byte offset the failure was detected at.
	 *
	 * @return the offset, negative when unknown
	 */
	public long offset()
	{
		return offset;
	}
}
