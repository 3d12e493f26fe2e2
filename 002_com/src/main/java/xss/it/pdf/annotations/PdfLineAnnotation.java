package xss.it.pdf.annotations;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.Optional;

import xss.it.pdf.geom.PdfColor;

/// A line connecting two points.
public final class PdfLineAnnotation extends PdfMarkupAnnotation {
	/**
	 * The endpoints stay 0 until restoreState, even when bound, so measuredValue() is 0 before
	 * then.
	 */
	private float x1;
	private float y1;
	private float x2;
	private float y2;
	private String startStyle = "None";
	private String endStyle = "None";
	private PdfColor interiorColor;
	private boolean caption;
	private String captionPosition = "Inline";

	public PdfLineAnnotation() {
		super("Line");
	}

	/// The start point X in PDF points.
	public float x1() {
		return x1;
	}

	/// The start point Y in PDF points.
	public float y1() {
		return y1;
	}

	/// The end point X in PDF points.
	public float x2() {
		return x2;
	}

	/// The end point Y in PDF points.
	public float y2() {
		return y2;
	}

	/// The start line ending style.
	public String startStyle() {
		return startStyle;
	}

	/// The end line ending style.
	public String endStyle() {
		return endStyle;
	}

	/// The line ending interior fill color, or `null`.
	public PdfColor interiorColor() {
		return interiorColor;
	}

	/// The border stroke width.
	public float borderWidth() {
		return getBorderWidth();
	}

	/// The border dash pattern, or `null` when the border is solid.
	public float[] dashPattern() {
		return getDashPattern();
	}

	public void setEndpoints(float x1, float y1, float x2, float y2) {
		throw LicenseErrors.licenseException("PdfLineAnnotation.setEndpoints");
	}

	public void setMeasure(String ratioText, String unitText, double pointsPerUnit) {
		throw LicenseErrors.licenseException("PdfLineAnnotation.setMeasure");
	}

	/// The measurement ratio text, or empty.
	public Optional<String> measureRatio() {
		return findMeasureRatio();
	}

	/// The measurement unit text, or empty.
	public Optional<String> measureUnit() {
		return findMeasureUnit();
	}

	/// The line length multiplied by the measurement scale.
	public double measuredValue() {
		// Euclidean length times the scale. For example, (0,0) to (3,4) with scale 0.5 gives 2.5,
		// and a NaN scale gives NaN.
		return Math.hypot(x2 - x1, y2 - y1) * measureScale();
	}

	public void setCaption(boolean caption, String position) {
		throw LicenseErrors.licenseException("PdfLineAnnotation.setCaption");
	}

	/// Whether a caption is shown along the line.
	public boolean caption() {
		// Bound annotations read the caption from the model, unlike the endpoints and styles,
		// which always come from fields.
		return isBound() ? model().caption() : caption;
	}

	/// The caption position.
	public String captionPosition() {
		return isBound() ? AnnotationFactory.toText(model().captionPosition()) : captionPosition;
	}

	public void setEndingStyles(String start, String end) {
		throw LicenseErrors.licenseException("PdfLineAnnotation.setEndingStyles");
	}

	public void setInteriorColor(PdfColor color) {
		throw LicenseErrors.licenseException("PdfLineAnnotation.setInteriorColor");
	}

	public void setBorderWidth(float width) {
		throw LicenseErrors.licenseException("PdfLineAnnotation.setBorderWidth");
	}

	public void setDashPattern(float[] dashPattern) {
		throw LicenseErrors.licenseException("PdfLineAnnotation.setDashPattern");
	}

	/**
	 * Sets the geometry and styles directly, without validation; the caption fields are left
	 * untouched.
	 */
	void restoreState(float x1, float y1, float x2, float y2, String startStyle, String endStyle,
			PdfColor interiorColor) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.startStyle = startStyle;
		this.endStyle = endStyle;
		this.interiorColor = interiorColor;
	}
}
