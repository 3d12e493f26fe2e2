/*
 * Open polyline annotation whose vertices and ending styles package code stores together through
 * setVerticesAndStyles, while the public setters throw. measuredValue sums the segment lengths and
 * scales them with the measure helpers inherited from PdfMarkupAnnotation.
 */
package xss.it.pdf.annotations;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.List;
import java.util.Optional;

import xss.it.pdf.geom.PdfPoint;

/// An open polyline.
public final class PdfPolylineAnnotation extends PdfMarkupAnnotation {
	private List<PdfPoint> vertices = List.of();
	private String startStyle = "None";
	private String endStyle = "None";

	public PdfPolylineAnnotation() {
		super("PolyLine");
	}

	/// The polyline vertices.
	public List<PdfPoint> vertices() {
		return vertices;
	}

	/// The start line ending style.
	public String startStyle() {
		return startStyle;
	}

	/// The end line ending style.
	public String endStyle() {
		return endStyle;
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
		throw LicenseErrors.licenseException("PdfPolylineAnnotation.setBorderWidth");
	}

	public void setDashPattern(float[] dashPattern) {
		throw LicenseErrors.licenseException("PdfPolylineAnnotation.setDashPattern");
	}

	public void setVertices(List<PdfPoint> vertices) {
		throw LicenseErrors.licenseException("PdfPolylineAnnotation.setVertices");
	}

	public void setMeasure(String ratioText, String unitText, double pointsPerUnit) {
		throw LicenseErrors.licenseException("PdfPolylineAnnotation.setMeasure");
	}

	public Optional<String> measureRatio() { return findMeasureRatio(); }

	public Optional<String> measureUnit() { return findMeasureUnit(); }

	/// Total polyline length multiplied by the measurement scale.
	public double measuredValue() {
		double length = 0;
		// Starts at 1 so each vertex pairs with its predecessor; unlike the polygon there is no
		// closing segment, e.g. (0,0),(3,4),(3,10) give 5 + 6 = 11.
		for (int i = 1; i < vertices.size(); i++) {
			length += Math.hypot(vertices.get(i).x() - vertices.get(i - 1).x(),
					vertices.get(i).y() - vertices.get(i - 1).y());
		}
		// Fewer than two vertices give length 0; an unbound annotation without ratio text makes
		// the result NaN.
		return length * measureScale();
	}

	public void setEndingStyles(String start, String end) {
		throw LicenseErrors.licenseException("PdfPolylineAnnotation.setEndingStyles");
	}

	void setVerticesAndStyles(List<PdfPoint> vertices, String start, String end) {
		// Called by package code to fill the read-only view; the list is kept as passed, not
		// copied.
		this.vertices = vertices;
		startStyle = start;
		endStyle = end;
	}
}
