package xss.it.pdf.annotations;

import com.daldevo.it.pdf.AnnotationModel;
import com.daldevo.it.pdf.LicenseErrors;
import com.daldevo.it.pdf.PdfKey;
import com.daldevo.it.pdf.PdfObject;

import xss.it.pdf.action.PdfDestination;

/// A clickable hotspot linking to another page or a URI target.
public final class PdfLinkAnnotation extends PdfAnnotation {
	private static final PdfKey destKey = PdfKey.of("Dest");
	private static final PdfKey borderKey = PdfKey.of("Border");
	/**
	 * -1 means the link has no page target.
	 */
	private int targetPageIndex = -1;
	private String uri = "";
	/**
	 * NaN marks the width as unset; unbound reads then report 1.
	 */
	private float borderWidth = Float.NaN;
	private String namedTarget;

	public PdfLinkAnnotation() {
		super("Link");
	}

	/// The target page index, or `-1` when the link has no page target.
	public int targetPageIndex() {
		return targetPageIndex;
	}

	/// The link URI, or an empty string when the link has no URI action.
	public String uri() {
		return uri;
	}

	public void setUri(String uri) {
		throw LicenseErrors.licenseException("PdfLinkAnnotation.setUri");
	}

	public void setTarget(PdfDestination destination) {
		throw LicenseErrors.licenseException("PdfLinkAnnotation.setTarget");
	}

	public void setNamedTarget(String name) {
		throw LicenseErrors.licenseException("PdfLinkAnnotation.setNamedTarget");
	}

	/// The named target, or an empty string when the link has no named destination.
	public String namedTarget() {
		AnnotationModel model = model();
		if (model == null) return namedTarget == null ? "" : namedTarget;
		PdfObject destination = model.get(destKey);
		// The destination is unwrapped before its type is checked; an explicit (array)
		// destination has no name.
		destination = destination == null ? null : destination.unwrap();
		if (destination == null || destination.isArray()) return "";
		// A name destination gives its text; any other object gives the text of its range.
		return destination.isName() ? AnnotationFactory.toText(destination.getBytes())
				: destination.getRange().toString();
	}

	/**
	 * Stores the page index and URI as given; -1 and an empty URI mean none.
	 */
	void setLinkTarget(int targetPageIndex, String uri) {
		this.targetPageIndex = targetPageIndex;
		this.uri = uri;
	}

	public void setBorderWidth(float width) {
		throw LicenseErrors.licenseException("PdfLinkAnnotation.setBorderWidth");
	}

	/// The border stroke width in points. Defaults to `1`.
	public float borderWidth() {
		AnnotationModel model = model();
		// Bound links always take the model's width and ignore the local field.
		if (model == null) return Float.isNaN(borderWidth) ? 1f : borderWidth;
		return model.borderWidth();
	}
}
