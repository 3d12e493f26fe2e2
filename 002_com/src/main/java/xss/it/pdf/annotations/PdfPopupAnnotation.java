package xss.it.pdf.annotations;

import com.daldevo.it.pdf.LicenseErrors;

/**
 * A standalone popup window displaying the text of a parent annotation.
 */
public final class PdfPopupAnnotation
	extends PdfAnnotation {
	/** Whether the popup is initially open. */
	private boolean open;

	/** Creates an empty popup annotation. */
	public PdfPopupAnnotation() {
		// Passes the subtype name up to the base class; each class in this package passes its own
		// fixed name.
		super("Popup");
	}

	/** Returns whether the popup is initially open. */
	public boolean open() {
		return open;
	}

	/** Sets whether the popup is initially open. */
	public void setOpen(final boolean value) { throw LicenseErrors.licenseException("PdfPopupAnnotation.setOpen"); }

	/** Stores the open state (internal; no licence check). */
	void setOpenState(final boolean open) {
		// Package-private way to set the open state, since setOpen always throws.
		this.open = open;
	}
}
