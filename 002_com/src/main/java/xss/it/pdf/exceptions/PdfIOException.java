package xss.it.pdf.exceptions;

import java.io.IOException;

/**
 * I/O failure, optionally wrapping the underlying {@link IOException} as the cause.
 */
public class PdfIOException extends PdfException
{
	/**
	 * Create with a message and an underlying {@link IOException}.
	 *
	 * @param message descriptive message
	 * @param cause   I/O exception that triggered this
	 */
	public PdfIOException(final String message, final IOException cause)
	{
		super(message, cause);
	}

	/**
	 * Create with a message and no cause.
	 *
	 * @param message description
	 */
	public PdfIOException(final String message)
	{
		super(message);
	}

	/**
	 * Return the underlying {@link IOException}, or {@code null} when none was attached.
	 *
	 * @return the cause as an IOException, possibly null
	 */
	public IOException ioCause()
	{
		// The type test also yields null for a cause that is not an IOException, such as one set
		// later through initCause.
		return getCause() instanceof IOException ioe ? ioe : null;
	}
}
