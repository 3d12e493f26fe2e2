package xss.it.pdf.exceptions;

/**
 * Raised when a value given for a field is rejected.
 */
public class PdfValueRejectedException extends PdfStateException
{
	/** The field name the rejected value was destined for. */
	private final String fieldName;

	/**
	 * @param fieldName field name
	 * @param message   human-readable explanation
	 */
	public PdfValueRejectedException(final String fieldName, final String message)
	{
		super(message);
		// Kept apart from the message so callers can read the field without parsing text; it is
		// stored unchecked and may be null.
		this.fieldName = fieldName;
	}

	/**
	 * @return the name of the field the rejected value targeted
	 */
	public String fieldName()
	{
		return fieldName;
	}
}
