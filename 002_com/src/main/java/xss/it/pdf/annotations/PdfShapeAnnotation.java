package xss.it.pdf.annotations;

import com.daldevo.it.pdf.LicenseErrors;

import xss.it.pdf.geom.PdfColor;

/**
 * Base of closed-shape markup annotations (square, circle, polygon).
 */
public abstract sealed class PdfShapeAnnotation
	extends PdfMarkupAnnotation permits PdfSquareAnnotation, PdfCircleAnnotation, PdfPolygonAnnotation {
	/** Interior (fill) colour; {@code null} when absent. */
	private PdfColor interiorColor;

	/** Protected constructor for subclasses. */
	protected PdfShapeAnnotation(final String subtype) {
		super(subtype);
	}

	/** Returns the interior (fill) colour or {@code null} when absent. */
	public PdfColor interiorColor() {
		return interiorColor;
	}

	/** Returns the border width in PDF points. */
	public float borderWidth() {
		// Reads the base-class value; the setters in this class always throw.
		return getBorderWidth();
	}

	/** Returns the dash pattern of the border. */
	public float[] dashPattern() {
		return getDashPattern();
	}

	/** Sets the interior (fill) colour. */
	public void setInteriorColor(final PdfColor value) { throw LicenseErrors.licenseException("PdfShapeAnnotation.setInteriorColor"); }

	/** Sets the border width. */
	public void setBorderWidth(final float value) { throw LicenseErrors.licenseException("PdfShapeAnnotation.setBorderWidth"); }

	/** Sets the dash pattern of the border. */
	public void setDashPattern(final float[]
				dashes) {
		throw LicenseErrors.licenseException("PdfShapeAnnotation.setDashPattern");
	}

	/** Sets the cloudy border intensity. */
	public void setCloudy(final float value) { throw LicenseErrors.licenseException("PdfShapeAnnotation.setCloudy"); }

	/** Returns the cloudy border intensity. */
	public float cloudIntensity() {
		// AnnotationHitTester treats any value above 0 as a cloudy border and pads the hit area by
		// five times it.
		return cloudIntensityValue();
	}

	/** Assigns the interior colour (internal; no licence check). */
	final void assignInteriorColor(final PdfColor interiorColor) {
		// Final and package-private. Hit testing reads this colour: non-null makes the whole
		// interior count as a hit.
		this.interiorColor = interiorColor;
	}
}
