/*
 * Polygon annotation whose vertices package code stores through storeVertices; measuredValue turns
 * them into a scaled area using the measure helpers inherited from PdfMarkupAnnotation.
 */
package xss.it.pdf.annotations;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.List;
import java.util.Optional;

import xss.it.pdf.geom.PdfPoint;

/// A filled polygon.
public final class PdfPolygonAnnotation extends PdfShapeAnnotation {
	private List<PdfPoint> vertices = List.of();

	public PdfPolygonAnnotation() {
		super("Polygon");
	}

	/// The polygon vertices.
	public List<PdfPoint> vertices() {
		return vertices;
	}

	public void setVertices(List<PdfPoint> vertices) {
		throw LicenseErrors.licenseException("PdfPolygonAnnotation.setVertices");
	}

	public void setMeasure(String ratioText, String unitText, double pointsPerUnit) {
		throw LicenseErrors.licenseException("PdfPolygonAnnotation.setMeasure");
	}

	/// The measurement ratio text, or empty.
	public Optional<String> measureRatio() { return findMeasureRatio(); }

	public Optional<String> measureUnit() { return findMeasureUnit(); }

	/// The polygon area (shoelace formula) multiplied by the square of the measurement scale.
	public double measuredValue() {
		double scale = measureScale();
		double area = 0;
		int count = vertices.size();
		// The modulo pairs the last vertex with the first, closing the polygon; e.g. square
		// (0,0),(2,0),(2,2),(0,2) sums 0+4+4+0=8, giving area 4.
		for (int i = 0; i < count; i++) {
			PdfPoint first = vertices.get(i);
			PdfPoint second = vertices.get((i + 1) % count);
			area += (double) first.x() * second.y() - (double) second.x() * first.y();
		}
		// Scale is squared because area grows along both axes; an empty vertex list gives an area
		// of 0 before scaling.
		return Math.abs(area) / 2.0 * scale * scale;
	}

	void storeVertices(List<PdfPoint> vertices) {
		this.vertices = vertices;
	}
}
