package xss.it.pdf.annotations;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.List;

import xss.it.pdf.geom.PdfPoint;

/// A freehand drawing.
public final class PdfInkAnnotation extends PdfMarkupAnnotation {
	/**
	 * Empty until storeStrokes supplies the strokes read for this annotation.
	 */
	private List<List<PdfPoint>> strokes = List.of();

	public PdfInkAnnotation() {
		super("Ink");
	}

	/// The ink stroke paths, each a polyline of PDF points.
	public List<List<PdfPoint>> strokes() {
		return strokes;
	}

	/// The border stroke width.
	public float borderWidth() {
		return getBorderWidth();
	}

	/// The border dash pattern, or `null` when the border is solid.
	public float[] dashPattern() {
		return getDashPattern();
	}

	public void setBorderWidth(float width) {
		throw LicenseErrors.licenseException("PdfInkAnnotation.setBorderWidth");
	}

	public void setDashPattern(float[] dashPattern) {
		throw LicenseErrors.licenseException("PdfInkAnnotation.setDashPattern");
	}

	public void setStrokes(List<List<PdfPoint>> strokes) {
		throw LicenseErrors.licenseException("PdfInkAnnotation.setStrokes");
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show through strokes().
	 */
	void storeStrokes(List<List<PdfPoint>> strokes) {
		this.strokes = strokes;
	}
}
