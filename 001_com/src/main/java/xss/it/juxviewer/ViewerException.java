/*
 * Defines an unchecked exception that carries a failure category and the file involved, alongside
 * the usual message and cause. Both extra fields are set once in the constructor and never change.
 */
package xss.it.juxviewer;

import java.nio.file.Path;

/**
 * Typed failure raised while opening or reading a document, so callers branch on {@link #reason()}
 * rather than parsing messages.
 */
public final class ViewerException extends RuntimeException {
	/** Category of failure. */
	public enum Reason {
		/** Encrypted and no password supplied. */
		PASSWORD_REQUIRED,
		/** Password supplied but incorrect. */
		WRONG_PASSWORD,
		/** Certificate/key identity required. */
		CERTIFICATE_REQUIRED,
		/** Not a parsable PDF. */
		NOT_A_PDF,
		/** Path missing or unreadable. */
		ACCESS_DENIED,
		/** Exceeds the size limit. */
		TOO_LARGE,
		/** Reading failed for another reason. */
		READ_FAILED
	}

	private final Reason reason;
	/**
	 * Transient because Path is not Serializable, so after the exception is deserialized file()
	 * returns null even if a path was given.
	 */
	private final transient Path file;

	/**
	 * None of the arguments is checked, so reason and file may be null.
	 */
	public ViewerException(Reason reason, Path file, String message, Throwable cause) {
		super(message, cause);

		this.reason = reason;
		this.file = file;
	}

	/** Returns the failure category. */
	public Reason reason() {
		return reason;
	}

	/** Returns the offending file, if known. */
	public Path file() {
		return file;
	}
}
