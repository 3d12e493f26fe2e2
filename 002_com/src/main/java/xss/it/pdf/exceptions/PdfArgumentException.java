package xss.it.pdf.exceptions;

/**
 * Public-API argument validation failure.
 *
 * <p>Distinct from {@link PdfStateException} (caller is operating on the document
 * at the wrong time).
 */
public class PdfArgumentException extends PdfException
{
	/**
	 * Create with just a message.
	 *
	 * @param message description
	 */
	public PdfArgumentException(final String message)
	{
		super(message);
	}

	/**
	 * Create with a message and cause.
	 *
	 * @param message description
	 * @param cause   underlying exception
	 */
	public PdfArgumentException(final String message, final Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Build the &quot;{@code name} must not be null&quot; form for a null argument.
	 *
	 * @param name the parameter name
	 * @return the exception (thrown with {@code throw nullArgument(...)}), never null
	 */
	public static PdfArgumentException nullArgument(final String name)
	{
		// Returns rather than throws, so call sites write "throw nullArgument(...)" and the
		// compiler sees the branch end.
		return new PdfArgumentException(name + " must not be null");
	}

	/**
	 * Build the index-out-of-range form.
	 *
	 * @param name  the parameter name
	 * @param index the offending index
	 * @param count the total count of valid entries
	 * @return the exception (thrown with {@code throw outOfRange(...)}), never null
	 */
	public static PdfArgumentException outOfRange(final String name, final int index, final int count)
	{
		// Example: outOfRange("page", 5, 3) gives "page 5 is out of range; the document has 3
		// entries". Only a count of exactly 1 uses the singular "entry".
		return new PdfArgumentException(name + " " + index + " is out of range; the document has "
				+ count + (count == 1 ? " entry" : " entries"));
	}
}
