package xss.it.pdf.annotations;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.List;

import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfRect;

/**
 * Marks content to be removed from the document.
 */
public final class PdfRedactAnnotation
	extends PdfMarkupAnnotation {
	/** Marked rectangles. */
	private List<PdfRect> regions = List.of();

	/** Interior (overlay) colour; {@code null} when absent. */
	private PdfColor interiorColor;

	/** Overlay text (default {@code ""}). */
	private String overlayText = "";

	/** Creates an empty redaction annotation. */
	public PdfRedactAnnotation() {
		super("Redact");
	}

	/** Returns the marked rectangles. */
	public List<PdfRect> regions() {
		// Returns the stored list itself; until set, it is an immutable empty list.
		return regions;
	}

	/** Returns the interior (overlay) colour or {@code null}. */
	public PdfColor interiorColor() {
		return interiorColor;
	}

	/** Returns the overlay text (default {@code ""}). */
	public String overlayText() {
		return overlayText;
	}

	/** Sets the marked rectangles. */
	public void setRegions(final List<PdfRect> value) {
		// Always throws; code in this package stores regions through setRedactionData instead.
		throw LicenseErrors.licenseException("PdfRedactAnnotation.setRegions");
	}

	/** Sets the interior (overlay) colour. */
	public void setInteriorColor(final PdfColor value) {
		throw LicenseErrors.licenseException("PdfRedactAnnotation.setInteriorColor");
	}

	/** Sets the overlay text. */
	public void setOverlayText(final String value) { throw LicenseErrors.licenseException("PdfRedactAnnotation.setOverlayText"); }

	/** Stores the redaction data (internal; no licence check). */
	void setRedactionData(final List<PdfRect> regions, final PdfColor interiorColor, final String overlayText) {
		// All three values are stored as given, with no copy or null check, so a null argument
		// replaces the default.
		this.regions = regions;
		this.interiorColor = interiorColor;
		this.overlayText = overlayText;
	}
}
