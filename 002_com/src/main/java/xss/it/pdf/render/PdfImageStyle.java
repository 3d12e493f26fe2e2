package xss.it.pdf.render;

import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.geom.PdfBorder;
import xss.it.pdf.geom.PdfColor;

/**
 * How a placed image is drawn — fit, rounded corners, border, background, interpolation and
 * orientation, in one immutable value. Every setter returns a new style.
 */
public final class PdfImageStyle {

    // The unstyled baseline: contain, square corners, no border, no background, no interpolation, no flips.
    private static final PdfImageStyle defaultStyle = new PdfImageStyle(PdfImageFit.CONTAIN, 0f, PdfBorder.none(), null, false, false, false);

    private final PdfImageFit fit;
    private final float cornerRadius;
    private final PdfBorder border;
    private final PdfColor background;
    private final boolean interpolate;
    private final boolean flipHorizontal;
    private final boolean flipVertical;

    /**
     * Values are taken as given. The setters do the null and range handling, so fit stays
     * non-null, a null border is replaced by none(), and the radius is never below zero.
     */
    private PdfImageStyle(final PdfImageFit fit, final float cornerRadius, final PdfBorder border, final PdfColor background, final boolean interpolate, final boolean flipHorizontal, final boolean flipVertical) {
        this.fit = fit;
        this.cornerRadius = cornerRadius;
        this.border = border;
        this.background = background;
        this.interpolate = interpolate;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    /**
     * The unstyled baseline.
     *
     * @return the default style
     */
    public static PdfImageStyle of() {
        // One shared instance. No setter changes it; each returns a new style.
        return defaultStyle;
    }

    /**
     * Set how the image respects its box.
     *
     * @param fit the fit mode, not {@code null}
     * @return a new style carrying the fit
     * @throws PdfArgumentException when {@code fit} is {@code null}
     */
    public PdfImageStyle fit(final PdfImageFit fit) {
        // Rejected rather than defaulted, so fit() never returns null.
        if (fit == null) {
            throw new PdfArgumentException("fit must not be null");
        }
        return new PdfImageStyle(fit, this.cornerRadius, this.border, this.background, this.interpolate, this.flipHorizontal, this.flipVertical);
    }

    /**
     * Round the image corners. A negative radius is clamped to zero and {@code 0} means square.
     *
     * @param points the corner radius
     * @return a new style carrying the radius
     */
    public PdfImageStyle cornerRadius(final float points) {
        // -3 becomes 0. NaN passes through, because Math.max returns NaN when either argument is
        // NaN.
        return new PdfImageStyle(this.fit, Math.max(0f, points), this.border, this.background, this.interpolate, this.flipHorizontal, this.flipVertical);
    }

    /**
     * Draw a border around the image. Passing {@code null} means {@link PdfBorder#none()}.
     *
     * @param border the border, or {@code null} for none
     * @return a new style carrying the border
     */
    public PdfImageStyle border(final PdfBorder border) {
        // null maps to none(), unlike background, where null is kept and means no background.
        return new PdfImageStyle(this.fit, this.cornerRadius, border == null ? PdfBorder.none() : border, this.background, this.interpolate, this.flipHorizontal, this.flipVertical);
    }

    /**
     * Paint a background behind the image; {@code null} for none.
     *
     * @param color the background colour, or {@code null}
     * @return a new style carrying the background
     */
    public PdfImageStyle background(final PdfColor color) {
        return new PdfImageStyle(this.fit, this.cornerRadius, this.border, color, this.interpolate, this.flipHorizontal, this.flipVertical);
    }

    /**
     * Enable image interpolation.
     *
     * @param interpolate whether to interpolate
     * @return a new style with the flag set
     */
    public PdfImageStyle interpolate(final boolean interpolate) {
        return new PdfImageStyle(this.fit, this.cornerRadius, this.border, this.background, interpolate, this.flipHorizontal, this.flipVertical);
    }

    /**
     * Mirror the image left-right.
     *
     * @param flip whether to mirror
     * @return a new style carrying the mirror flag
     */
    public PdfImageStyle flipHorizontal(final boolean flip) {
        // Only this flag changes; every other setting is carried over unchanged, including the
        // other flip.
        return new PdfImageStyle(this.fit, this.cornerRadius, this.border, this.background, this.interpolate, flip, this.flipVertical);
    }

    /**
     * Mirror the image top-bottom.
     *
     * @param flip whether to mirror
     * @return a new style carrying the mirror flag
     */
    public PdfImageStyle flipVertical(final boolean flip) {
        return new PdfImageStyle(this.fit, this.cornerRadius, this.border, this.background, this.interpolate, this.flipHorizontal, flip);
    }

    /** @return whether the image is mirrored left-right */
    public boolean flipHorizontal() {
        return this.flipHorizontal;
    }

    /** @return whether the image is mirrored top-bottom */
    public boolean flipVertical() {
        return this.flipVertical;
    }

    /** @return whether the image is drawn with interpolation (default {@code false}) */
    public boolean interpolate() {
        return this.interpolate;
    }

    /** @return the fit mode (default {@link PdfImageFit#CONTAIN}) */
    public PdfImageFit fit() {
        return this.fit;
    }

    /** @return the corner radius, {@code 0} for square (never negative) */
    public float cornerRadius() {
        return this.cornerRadius;
    }

    /** @return the border, or {@link PdfBorder#none()} for a borderless image */
    public PdfBorder border() {
        return this.border;
    }

    /** @return the background colour, or {@code null} for none */
    public PdfColor background() {
        return this.background;
    }
}
