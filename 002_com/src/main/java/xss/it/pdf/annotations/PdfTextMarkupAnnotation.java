package xss.it.pdf.annotations;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.List;

import xss.it.pdf.geom.PdfRect;

/**
 * Base of text-markup annotations (highlight, underline, strike-out, squiggly).
 * Each marked quadrilateral is given as a {@link PdfRect}.
 */
public abstract sealed class PdfTextMarkupAnnotation
	extends PdfMarkupAnnotation permits PdfHighlightAnnotation, PdfUnderlineAnnotation,
	PdfStrikeOutAnnotation, PdfSquigglyAnnotation {
	/** Text-markup quadrilaterals. */
	private List<PdfRect> quadPoints = List.of();

	/** Protected constructor for subclasses. */
	protected PdfTextMarkupAnnotation(final String subtype) {
		super(subtype);
	}

	/** Text-markup quadrilaterals. */
	public List<PdfRect> quadPoints() {
		// Returns the stored list itself. It defaults to an immutable empty list.
		return quadPoints;
	}

	/** Sets the quadrilaterals. */
	public void setQuadPoints(final List<PdfRect> value) { throw LicenseErrors.licenseException("PdfTextMarkupAnnotation.setQuadPoints"); }

	/** Stores the quadrilaterals (internal; no licence check). */
	final void storeStrokes(final List<PdfRect> quadPoints) {
		// Stored as given. An empty list makes hit testing fall back to the annotation rectangle.
		this.quadPoints = quadPoints;
	}
}
