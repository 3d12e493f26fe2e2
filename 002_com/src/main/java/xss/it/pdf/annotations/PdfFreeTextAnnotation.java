package xss.it.pdf.annotations;

import com.daldevo.it.pdf.AnnotationAppearances;
import com.daldevo.it.pdf.AnnotationModel;
import com.daldevo.it.pdf.DefaultAppearance;
import com.daldevo.it.pdf.TextEncoding;
import com.daldevo.it.pdf.DefaultAppearance.FontAndSize;
import com.daldevo.it.pdf.DeviceColor;
import com.daldevo.it.pdf.CoreDocument;
import com.daldevo.it.pdf.FontCollector;
import com.daldevo.it.pdf.FontFactory;
import com.daldevo.it.pdf.LicenseErrors;
import com.daldevo.it.pdf.PdfDictionary;
import com.daldevo.it.pdf.PdfKey;
import com.daldevo.it.pdf.PdfStream;
import com.daldevo.it.pdf.PointF;
import com.daldevo.it.pdf.FloatRect2;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import xss.it.pdf.font.PdfDocumentFont;
import xss.it.pdf.font.PdfFont;
import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfPoint;
import xss.it.pdf.geom.PdfRect;

/// A text annotation, either placed freely or with a callout leader line.
public final class PdfFreeTextAnnotation extends PdfMarkupAnnotation {
	/// Left-aligned text.
	public static final int ALIGN_LEFT = 0;
	/// Centered text.
	public static final int ALIGN_CENTER = 1;
	/// Right-aligned text.
	public static final int ALIGN_RIGHT = 2;
	/// Free text placed freely on the page.
	public static final String INTENT_TEXT_BOX = "FreeText";
	/// Free text laid out like a typewriter.
	public static final String INTENT_TYPEWRITER = "FreeTextTypeWriter";
	/// Free text drawn with a callout leader line.
	public static final String INTENT_CALLOUT = "FreeTextCallout";

	private static final PdfKey resourcesKey = PdfKey.of("Resources");
	private static final PdfKey fontKey = PdfKey.of("Font");
	private static final PdfKey acroFormKey = PdfKey.of("AcroForm");
	private static final PdfKey defaultResourcesKey = PdfKey.of("DR");

	/**
	 * An empty appearance string means no font: fontName() is empty and fontSize() is 0.
	 */
	private String defaultAppearance = "";
	private int quadding = ALIGN_LEFT;
	/**
	 * NaN marks the padding as unset; padding() reports it as 2.
	 */
	private float padding = Float.NaN;
	private String intent = "";
	private List<PdfPoint> callout = List.of();
	private String calloutEnding = "None";
	private PdfRect textBox;
	private float cloudIntensity;
	private int rotation;

	public PdfFreeTextAnnotation() {
		super("FreeText");
	}

	/// The default appearance string, or an empty string if none is set.
	public String defaultAppearance() {
		return defaultAppearance;
	}

	/// The quadding (justification) in effect.
	public int quadding() {
		return quadding;
	}

	public void setDefaultAppearance(String appearanceExpression) {
		throw LicenseErrors.licenseException("PdfFreeTextAnnotation.setDefaultAppearance");
	}

	public void setQuadding(final int quadding) {
		throw LicenseErrors.licenseException("PdfFreeTextAnnotation.setQuadding");
	}

	public void setFont(PdfStandardFont font, float size, PdfColor color) {
		throw LicenseErrors.licenseException("PdfFreeTextAnnotation.setFont");
	}

	public void setFont(PdfFont font, float size, PdfColor color) {
		throw LicenseErrors.licenseException("PdfFreeTextAnnotation.setFont");
	}

	/// The font resource name from the default appearance, or an empty string if none.
	public String fontName() {
		FontAndSize parsed = defaultFont();
		return parsed == null ? "" : AnnotationFactory.toText(parsed.getFontName());
	}

	/// The font named by the default appearance, looked up first in the appearance
	/// stream's resources and then in the AcroForm default resources, or empty.
	public Optional<PdfDocumentFont> font() {
		AnnotationModel model = model();
		FontAndSize parsed = defaultFont();
		// Unbound annotations, or ones with no parsed font name or document, never resolve a font.
		if (model == null || parsed == null || parsed.getFontName() == null || model.document() == null) {
			return Optional.empty();
		}
		CoreDocument document = model.document();
		PdfDictionary fontDictionary = null;
		PdfStream appearance = model.appearanceStream();
		if (appearance != null && appearance.getDictionary() != null) {
			// The appearance stream's own Resources win over the AcroForm default resources.
			fontDictionary = lookupFont(appearance.getDictionary().getDictionary(resourcesKey), parsed.getFontName());
		}
		// The AcroForm DR dictionary is consulted only when the appearance stream gave no match.
		if (fontDictionary == null && document.getRootDictionary() != null) {
			PdfDictionary acroForm = document.getRootDictionary().getDictionary(acroFormKey);
			fontDictionary = lookupFont(acroForm == null ? null : acroForm.getDictionary(defaultResourcesKey),
					parsed.getFontName());
		}
		// A null font info yields an empty result rather than a substitute font.
		FontCollector.FontInfo info = FontCollector.fontInfoOf(fontDictionary);
		return info == null ? Optional.empty() : Optional.of(FontFactory.createFontFor(document, info));
	}

	/**
	 * Walks Resources, then Font, then the font name; a missing level at any step gives null.
	 */
	private static PdfDictionary lookupFont(PdfDictionary resources, PdfKey fontName) {
		PdfDictionary fonts = resources == null ? null : resources.getDictionary(fontKey);
		return fonts == null ? null : fonts.getDictionary(fontName);
	}

	/// The font size in points from the default appearance, or `0` if none is set.
	public float fontSize() {
		FontAndSize parsed = defaultFont();
		return parsed == null ? 0f : parsed.getSize();
	}

	/// The text color from the default appearance, or `null` when no RGB,
	/// grayscale or CMYK color is found.
	public PdfColor textColor() {
		// The text color is parsed from the appearance string; a null parse result maps to null.
		return toColor(new DefaultAppearance(TextEncoding.encode(defaultAppearance)).parseColor());
	}

	public void setBorder(float width, PdfColor color) {
		throw LicenseErrors.licenseException("PdfFreeTextAnnotation.setBorder");
	}

	/// The border stroke width.
	public float borderWidth() {
		return getBorderWidth();
	}

	/// The border color parsed from the default appearance's color operators,
	/// or `null` if none.
	public PdfColor borderColor() {
		// The border color comes from the same appearance string, read through the color-operator
		// parser.
		return defaultColor();
	}

	public void setDashPattern(float[] dashPattern) {
		throw LicenseErrors.licenseException("PdfFreeTextAnnotation.setDashPattern");
	}

	/// The dash pattern of the border, or `null` when the border is solid.
	public float[] dashPattern() {
		return getDashPattern();
	}

	public void setFill(PdfColor color) {
		throw LicenseErrors.licenseException("PdfFreeTextAnnotation.setFill");
	}

	/// The background fill color, or `null` if transparent.
	public PdfColor fill() {
		return color();
	}

	public void setPadding(float padding) {
		throw LicenseErrors.licenseException("PdfFreeTextAnnotation.setPadding");
	}

	/// The inset between the Rect and the drawn text. Defaults to `2`.
	public float padding() {
		// Bound annotations read the model's padding and unbound ones read the field; NaN from
		// either becomes 2.
		float value = isBound() ? model().padding() : padding;
		return Float.isNaN(value) ? 2f : value;
	}

	public void setCloudy(float intensity) {
		throw LicenseErrors.licenseException("PdfFreeTextAnnotation.setCloudy");
	}

	/// The cloudy border intensity.
	public float cloudIntensity() {
		return isBound() ? model().cloudIntensity() : cloudIntensity;
	}

	public void setRotation(final int degrees) {
		throw LicenseErrors.licenseException("PdfFreeTextAnnotation.setRotation");
	}

	/// The rotation of the annotation's drawn content in degrees, or `0` if unset.
	public int rotation() {
		return isBound() ? model().rotation() : rotation;
	}

	public void setIntent(final String intent) {
		throw LicenseErrors.licenseException("PdfFreeTextAnnotation.setIntent");
	}

	/// The annotation's intent, or an empty string if none is set.
	public String intent() {
		return isBound() ? AnnotationFactory.toText(model().intent()) : intent;
	}

	public void setCallout(final List<PdfPoint> line, final String endingStyle) {
		throw LicenseErrors.licenseException("PdfFreeTextAnnotation.setCallout");
	}

	/// The callout line points (at most three), or an empty list when no callout
	/// leader line is attached.
	public List<PdfPoint> callout() {
		AnnotationModel model = model();
		if (model == null) return callout;
		float[] values = model.calloutLine();
		// Fewer than four numbers cannot form two points, so no callout is reported.
		if (values == null || values.length < 4) return List.of();
		List<PdfPoint> points = new ArrayList<>();
		// Values are read in x,y pairs, at most three points, and a trailing odd value is ignored.
		// For example, 8 values give 3 points and 5 values give 2.
		for (int i = 0; i + 1 < values.length && points.size() < 3; i += 2) {
			// Converts each point from PDF page space into top-left page coordinates.
			PointF point = getMatrix().transformPoint(new PointF(values[i], values[i + 1]));
			points.add(new PdfPoint(point.getX(), point.getY()));
		}
		return points;
	}

	/// The callout line ending style.
	public String calloutEnding() {
		return isBound() ? AnnotationFactory.toText(model().calloutEnding()) : calloutEnding;
	}

	/// The text box inner rectangle, which may be smaller than the annotation
	/// rectangle.
	///
	/// The annotation rectangle is inset by its rectangle differences when they
	/// fit inside it. The result is returned in top-left page coordinates.
	public PdfRect textBox() {
		AnnotationModel model = model();
		// When unbound, a stored text box is returned, falling back to the full annotation
		// rectangle.
		if (model == null) return textBox != null ? textBox : new PdfRect(x(), y(), width(), height());
		FloatRect2 rect = model.rect();
		float[] rd = model.rectDifferences();
		// The differences are read as left, top, right, bottom. They are applied only when both
		// sums are strictly smaller than the sides. For example, Rect 0,0 to 100,50 with RD
		// [5,10,5,10] becomes 5,10 to 95,40, while RD [50,0,50,0] leaves it whole.
		if (rd != null && rd.length >= 4 && rd[0] + rd[2] < rect.getWidth() && rd[1] + rd[3] < rect.getHeight()) {
			rect = new FloatRect2(rect.getLeft() + rd[0], rect.getBottom() + rd[3], rect.getRight() - rd[2],
					rect.getTop() - rd[1]);
		}
		FloatRect2 topLeft = getMatrix().transformRect(rect);
		return new PdfRect(topLeft.getLeft(), topLeft.getBottom(), topLeft.getWidth(), topLeft.getHeight());
	}

	public void setTextBox(float x, float y, float width, float height) {
		throw LicenseErrors.licenseException("PdfFreeTextAnnotation.setTextBox");
	}

	/**
	 * Stores both values as given, without validation.
	 */
	void restoreAppearance(String defaultAppearance, int quadding) {
		this.defaultAppearance = defaultAppearance;
		this.quadding = quadding;
	}

	/**
	 * Skips parsing entirely for an empty appearance string and returns null.
	 */
	private FontAndSize defaultFont() {
		return defaultAppearance.isEmpty() ? null
				: new DefaultAppearance(TextEncoding.encode(defaultAppearance)).parseFont();
	}

	private PdfColor defaultColor() {
		DeviceColor value = AnnotationAppearances.parseColorOperators(TextEncoding.encode(defaultAppearance));
		return toColor(value);
	}

	private static PdfColor toColor(DeviceColor value) {
		if (value == null) return null;
		// Gray repeats its single component across red, green and blue.
		return switch (value.colorSpace) {
			case RGB -> PdfColor.of(toByteComponent(value.component1), toByteComponent(value.component2),
					toByteComponent(value.component3));
			case GRAY -> PdfColor.of(toByteComponent(value.component1), toByteComponent(value.component1),
					toByteComponent(value.component1));
			// CMYK is converted per channel as (1 - ink) × (1 - K). For example, C=0, M=0.5, Y=1,
			// K=0.2 gives 204, 102, 0.
			case CMYK -> PdfColor.of(toByteComponent((1f - value.component1) * (1f - value.component4)),
					toByteComponent((1f - value.component2) * (1f - value.component4)),
					toByteComponent((1f - value.component3) * (1f - value.component4)));
			// Any other color space yields null.
			default -> null;
		};
	}

	/**
	 * Scales a 0..1 component to 0..255, rounding and clamping. For example, 0.5 gives 128, 1.2
	 * gives 255 and -0.1 gives 0.
	 */
	private static int toByteComponent(float value) {
		return Math.max(0, Math.min(255, Math.round(value * 255f)));
	}
}
