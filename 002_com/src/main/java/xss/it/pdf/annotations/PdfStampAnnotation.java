package xss.it.pdf.annotations;

import com.daldevo.it.pdf.PdfKey;
import com.daldevo.it.pdf.LicenseErrors;

import java.util.List;

import xss.it.pdf.PdfDocument;
import xss.it.pdf.geom.PdfColor;

/**
 * A stamp with a standard icon or a custom image.
 */
public final class PdfStampAnnotation
	extends PdfMarkupAnnotation {
	/** BBox key in the appearance stream dictionary. */
	private static final PdfKey bboxKey = PdfKey.of("BBox");

	/** Icon name (default {@code ""}). */
	private String iconName = "";

	/** Stamp rotation in degrees, used when no dictionary is bound. */
	private int rotation;

	/** Creates an empty stamp annotation. */
	public PdfStampAnnotation() {
		super("Stamp");
	}

	/** Returns the name of the icon. */
	public String iconName() {
		return iconName;
	}

	/** Sets the name of a standard icon. */
	public void setIconName(final String value) { throw LicenseErrors.licenseException("PdfStampAnnotation.setIconName"); }

	/** Sets a custom image as the stamp icon. */
	public void setAppearance(final byte[]
				picture) {
		// Always throws, like the other appearance setters on this class.
		throw LicenseErrors.licenseException("PdfStampAnnotation.setAppearance");
	}

	/** Renders the requested page of {@code source} as the stamp's custom icon. */
	public void setAppearance(final PdfDocument source, final int pageIndex) {
		throw LicenseErrors.licenseException("PdfStampAnnotation.setAppearance");
	}

	/** Sets a multi-line text as the stamp's custom icon. */
	public void setAppearanceText(final List<String> lines,
				final PdfColor textColor) {
		throw LicenseErrors.licenseException("PdfStampAnnotation.setAppearanceText");
	}

	/** Sets the rotation in degrees. */
	public void setRotation(final int value) {
		throw LicenseErrors.licenseException("PdfStampAnnotation.setRotation");
	}

	/** Returns the stamp rotation in degrees, read from the bound dictionary when there is one. */
	public int rotation() {
		// A bound dictionary takes precedence over the field, so the field only matters for
		// unbound stamps. It defaults to 0.
		return isBound() ? getDict().getRotation() : rotation;
	}

	/** Stores the icon name (internal; no licence check). */
	void storeSymbol(final String iconName) {
		// Package-private way to set the icon name, since setIconName always throws. Until then
		// the name stays empty.
		this.iconName = iconName;
	}
}
