/*
 * Base for markup annotations, keeping author, opacity, dates, border and measurement data in
 * fields that package code fills through setMarkupInfo, setRichTextAndBlend and setBorderAndDash,
 * while the public setters throw the exception built by LicenseErrors. Reply, state, popup, cloud
 * and measure queries read the bound AnnotationModel when one exists and fall back to the local
 * fields otherwise. Replies are found by scanning the page's annotations for ones whose inReplyTo
 * is this annotation's own dictionary, and resolveAnnotation turns a referenced dictionary back
 * into the page's existing wrapper or a fresh one.
 */
package xss.it.pdf.annotations;

import com.daldevo.it.pdf.AnnotationModel;
import com.daldevo.it.pdf.LicenseErrors;
import com.daldevo.it.pdf.PdfDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import xss.it.pdf.render.PdfPage;

/// Annotation that can carry user-visible markup metadata.
public abstract sealed class PdfMarkupAnnotation extends PdfAnnotation
		permits
		PdfTextMarkupAnnotation,
		PdfLineAnnotation,
		PdfPolylineAnnotation,
		PdfShapeAnnotation,
		PdfInkAnnotation,
		PdfStampAnnotation,
		PdfCaretAnnotation,
		PdfRedactAnnotation,
		PdfTextNoteAnnotation,
		PdfFreeTextAnnotation,
		PdfFileAttachmentAnnotation,
		PdfSoundAnnotation {
	private String author = "";
	private float opacity = 1f;
	private String creationDate = "";
	private String subject = "";
	private float borderWidth = 1f;
	/**
	 * Null means a solid border; setBorderAndDash stores a copy and turns an empty array into
	 * null.
	 */
	private float[] dashPattern;
	private String richText = "";
	private String blendMode = "";
	/**
	 * Parent used only while no model is bound; bound annotations read it from the model instead.
	 */
	private PdfAnnotation inReplyToAnnotation;
	private String replyType = "R";
	/**
	 * Cloud intensity returned by cloudIntensityValue while unbound.
	 */
	private float fallbackCloudIntensity;
	/**
	 * Measurement data for the unbound case; a null ratioText makes measureScale return NaN.
	 */
	private String ratioText;
	private String unitText;
	private double pointsPerUnit;

	protected PdfMarkupAnnotation(String subtype) {
		super(subtype);
	}

	/// The author of the markup annotation.
	public String author() {
		return author;
	}

	/// The annotation opacity.
	public float opacity() {
		return opacity;
	}

	/// The creation date stored in the annotation.
	public String creationDate() {
		return creationDate;
	}

	/// The markup subject or short title.
	public String subject() {
		return subject;
	}

	/// The rich text content, or an empty string.
	public String richText() {
		return richText;
	}

	/// The blend mode, or an empty string when absent.
	public String blendMode() {
		return blendMode;
	}

	public void setAuthor(String author) {
		throw LicenseErrors.licenseException("PdfMarkupAnnotation.setAuthor");
	}

	public void setOpacity(float opacity) {
		throw LicenseErrors.licenseException("PdfMarkupAnnotation.setOpacity");
	}

	public void setCreationDate(String pdfDate) {
		throw LicenseErrors.licenseException("PdfMarkupAnnotation.setCreationDate");
	}

	public void setSubject(String subject) {
		throw LicenseErrors.licenseException("PdfMarkupAnnotation.setSubject");
	}

	public void setRichText(String richText) {
		throw LicenseErrors.licenseException("PdfMarkupAnnotation.setRichText");
	}

	public void setBlendMode(String blendMode) {
		throw LicenseErrors.licenseException("PdfMarkupAnnotation.setBlendMode");
	}

	/// The parent annotation this annotation replies to, or empty.
	public Optional<PdfAnnotation> inReplyTo() {
		AnnotationModel model = model();
		if (model == null) return Optional.ofNullable(inReplyToAnnotation);
		PdfDictionary dictionary = model.inReplyTo();
		// The referenced dictionary goes through resolveAnnotation, so the page's existing wrapper
		// is reused when one matches.
		return dictionary == null ? Optional.empty() : Optional.of(resolveAnnotation(dictionary));
	}

	public void setInReplyTo(PdfAnnotation parent) {
		throw LicenseErrors.licenseException("PdfMarkupAnnotation.setInReplyTo");
	}

	/// The relationship between this annotation and its parent.
	public String replyType() {
		AnnotationModel model = model();
		return model == null ? replyType : AnnotationFactory.toText(model.replyType());
	}

	public void setReplyType(String replyType) {
		throw LicenseErrors.licenseException("PdfMarkupAnnotation.setReplyType");
	}

	/// The markup annotations on the same page that reply to this annotation.
	public List<PdfMarkupAnnotation> replies() {
		AnnotationModel model = model();
		PdfPage page = getPage();
		// Unbound annotations, or ones without a page, have no replies, since replies are looked
		// up only among the page's annotations.
		if (model == null || page == null) return List.of();
		PdfDictionary parent = model.dictionary();
		List<PdfMarkupAnnotation> result = new ArrayList<>();
		for (PdfAnnotation candidate : page.annotations()) {
			// Identity comparison: a candidate counts only if its inReplyTo is the very dictionary
			// object this model holds, so replies on other pages are not found.
			if (candidate instanceof PdfMarkupAnnotation markup && markup.model() != null
					&& markup.model().inReplyTo() == parent) result.add(markup);
		}
		return result;
	}

	public PdfTextNoteAnnotation addReply(String author, String text) {
		throw LicenseErrors.licenseException("PdfMarkupAnnotation.addReply");
	}

	/// The annotation state, or empty.
	public Optional<String> state() {
		AnnotationModel model = model();
		// Unbound yields an empty string, which maps to Optional.empty just like an absent state.
		String text = model == null ? "" : model.state();
		return text.isEmpty() ? Optional.empty() : Optional.of(text);
	}

	/// The annotation state model, or empty.
	public Optional<String> stateModel() {
		AnnotationModel model = model();
		String text = model == null ? "" : model.stateModel();
		return text.isEmpty() ? Optional.empty() : Optional.of(text);
	}

	/// The state of the most recently modified reply whose state model equals
	/// `stateModel`, or empty.
	public Optional<String> currentState(String stateModel) {
		PdfMarkupAnnotation latest = null;
		for (PdfMarkupAnnotation reply : replies()) {
			// Only replies whose state model equals the argument are weighed; because of >= a
			// later reply in page order wins a tie, e.g. two replies with equal modification dates
			// leave the second as latest.
			if (reply.stateModel().map(stateModel::equals).orElse(false)
					&& (latest == null || reply.modificationDate().compareTo(latest.modificationDate()) >= 0)) {
				latest = reply;
			}
		}
		// The chosen reply's own state may itself be empty.
		return latest == null ? Optional.empty() : latest.state();
	}

	public PdfTextNoteAnnotation setState(String stateModel, String state, String author) {
		throw LicenseErrors.licenseException("PdfMarkupAnnotation.setState");
	}

	/// The linked popup annotation, or empty when none exists.
	public Optional<PdfPopupAnnotation> popup() {
		AnnotationModel model = model();
		if (model == null || model.popup() == null) return Optional.empty();
		PdfAnnotation popup = resolveAnnotation(model.popup());
		// A popup dictionary that resolves to another annotation type yields empty.
		return popup instanceof PdfPopupAnnotation value ? Optional.of(value) : Optional.empty();
	}

	public PdfPopupAnnotation createPopup(float x, float y, float width, float height, boolean open) {
		throw LicenseErrors.licenseException("PdfMarkupAnnotation.createPopup");
	}

	/// Finds the page's annotation for the dictionary, or wraps the dictionary in a new one.
	private PdfAnnotation resolveAnnotation(PdfDictionary dictionary) {
		// Needs a bound model, since model().document() is read when no wrapper matches; both
		// callers check model() first. Searching the page first keeps one wrapper per dictionary.
		PdfPage page = getPage();
		if (page != null) {
			for (PdfAnnotation annotation : page.annotations()) {
				if (annotation.model() != null && annotation.model().dictionary() == dictionary) return annotation;
			}
		}
		// The new wrapper is built with this annotation's matrix, so its coordinates come out in
		// the same page space.
		PdfAnnotation unbound = AnnotationFactory.createAnnotation(
				new AnnotationModel(dictionary, model().document(), false), getMatrix());
		if (page != null) {
			// Page and disposer are shared only when a page exists; otherwise the fresh wrapper
			// stays detached.
			unbound.setPage(page);
			unbound.setDisposer(getDisposer());
		}
		return unbound;
	}

	@Override
	public void setRect(float x, float y, float width, float height) {
		throw LicenseErrors.licenseException("PdfMarkupAnnotation.setRect");
	}

	final float cloudIntensityValue() {
		return isBound() ? model().cloudIntensity() : fallbackCloudIntensity;
	}

	final Optional<String> findMeasureRatio() {
		// Unbound returns the stored ratio text; bound reads it from the model's measure data via
		// LinkActionReader.
		if (!isBound()) return Optional.ofNullable(ratioText);
		return LinkActionReader.findReference(model().measure());
	}

	final Optional<String> findMeasureUnit() {
		if (!isBound()) return Optional.ofNullable(unitText);
		return LinkActionReader.findUriText(model().measure());
	}

	final double measureScale() {
		// Unbound scale is the inverse of pointsPerUnit, e.g. 72 gives 1/72, so a 144-point line
		// measures 2; without ratio text the result is NaN.
		if (!isBound()) return ratioText == null ? Double.NaN : 1.0 / pointsPerUnit;
		return LinkActionReader.getColorValue(model().measure());
	}

	/// Stores the markup metadata.
	final void setMarkupInfo(String author, String subject, float opacity, String creationDate) {
		this.author = author;
		this.opacity = opacity;
		this.creationDate = creationDate;
		this.subject = subject;
	}

	/// Stores the rich text and blend mode.
	final void setRichTextAndBlend(String richText, String blendMode) {
		this.richText = richText;
		this.blendMode = blendMode;
	}

	/// The border stroke width in points.
	final float getBorderWidth() {
		return borderWidth;
	}

	final float[] getDashPattern() {
		// Returns a clone so callers cannot change the stored pattern.
		return dashPattern == null ? null : dashPattern.clone();
	}

	final void setBorderAndDash(float width, float[] dashPattern) {
		borderWidth = width;
		this.dashPattern = dashPattern == null || dashPattern.length == 0 ? null : dashPattern.clone();
	}
}
