package xss.it.pdf.annotations;

import com.daldevo.it.pdf.LicenseErrors;

/**
 * A "sticky note" icon containing text.
 */
public final class PdfTextNoteAnnotation
	extends PdfMarkupAnnotation {
	/** Icon name (default {@code "Note"}). */
	private String iconName = "Note";

	/** Whether the text is displayed open. */
	private boolean open;

	/** Creates an empty text-note annotation. */
	public PdfTextNoteAnnotation() {
		// The icon name defaults to Note, and the note starts closed.
		super("Text");
	}

	/** Returns the icon name. */
	public String iconName() {
		return iconName;
	}

	/** Returns whether the note's text is displayed open. */
	public boolean open() {
		return open;
	}

	/** Sets the icon name. */
	public void setIconName(final String value) { throw LicenseErrors.licenseException("PdfTextNoteAnnotation.setIconName"); }

	/** Sets whether the text is displayed open. */
	public void setOpen(final boolean value) { throw LicenseErrors.licenseException("PdfTextNoteAnnotation.setOpen"); }

	/** Assigns the icon name and open flag (internal; no licence check). */
	void assignIconAndOpen(final String iconName, final boolean open) {
		// Package-private; both fields are set together because the public setters always throw.
		this.iconName = iconName;
		this.open = open;
	}
}
