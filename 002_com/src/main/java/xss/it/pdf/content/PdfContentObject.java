package xss.it.pdf.content;

import com.daldevo.it.pdf.MatrixProvider;
import com.daldevo.it.pdf.FloatRect2;
import com.daldevo.it.pdf.LicenseErrors;
import com.daldevo.it.pdf.MarkedContentList;
import com.daldevo.it.pdf.Matrix;
import com.daldevo.it.pdf.PageObject;

import java.nio.charset.StandardCharsets;

import xss.it.pdf.exceptions.PdfStateException;
import xss.it.pdf.geom.PdfRect;

/**
 * A content object on a page: text, a path, an image, a shading, or a nested
 * Form XObject.
 */
public abstract sealed class PdfContentObject
        permits PdfTextObject, PdfPathObject, PdfImageObject, PdfFormObject, PdfShadingObject {

    /**
     * The bounds this object was created with.
     */
    private final PdfRect bounds;

    /**
     * Zero-based position among the content objects of its page.
     */
    private final int index;
    /**
     * The page model this object was read from; null when not attached.
     */
    private PageObject context;
    /**
     * The matrix in effect when this object was drawn.
     */
    private Matrix matrix;
    /**
     * Set only by attach, together with the context, the matrix and the host.
     */
    private Runnable onChange;
    private MatrixProvider host;

    static {
        // One-time setup of the content package.
        ContentObjectFactory.registerFactories();
    }

    /**
     * The bounds passed here are what bounds() returns while the object has no context or no
     * matrix.
     */
    PdfContentObject(PdfRect bounds, int index) {
        this.bounds = bounds;
        this.index = index;
    }

    /**
     * Binds this object to the page context its operators were read in.
     */
    final void attach(PageObject context, Matrix matrix, Runnable onChange, MatrixProvider host) {
        // All four fields are replaced together, so a second attach fully rebinds the object.
        this.context = context;
        this.matrix = matrix;
        this.onChange = onChange;
        this.host = host;
    }

    /**
     * The model this object was read from.
     */
    final PageObject context() {
        return context;
    }

    /**
     * The matrix that was in effect when this object was drawn.
     */
    final Matrix transformMatrix() {
        return matrix;
    }

    /**
     * Moves this object by the given offset.
     *
     * @param dx units to move horizontally
     * @param dy units to move vertically
     */
    public PdfContentObject move(float dx, float dy) {
        throw LicenseErrors.licenseException("PdfContentObject.move");
    }

    /**
     * Scales this object.
     *
     * @param sx horizontal scale factor
     * @param sy vertical scale factor
     */
    public PdfContentObject scale(float sx, float sy) {
        throw LicenseErrors.licenseException("PdfContentObject.scale");
    }

    /**
     * Rotates this object by {@code degrees}.
     */
    public PdfContentObject rotate(float degrees) {
        throw LicenseErrors.licenseException("PdfContentObject.rotate");
    }

    /**
     * Resizes this object to {@code width} by {@code height}.
     */
    public PdfContentObject resize(float width, float height) {
        throw LicenseErrors.licenseException("PdfContentObject.resize");
    }

    /**
     * Applies an affine transform given by its six values.
     */
    public PdfContentObject transform(float a, float b, float c, float d, float e, float f) {
        throw LicenseErrors.licenseException("PdfContentObject.transform");
    }

    /**
     * The matrix the parameter readers below work on; null for objects
     * without one.
     */
    Matrix computeMatrix() {
        // The base version always returns null, so a subclass that does not override it makes
        // every reader that goes through requireMatrix throw.
        return null;
    }

    /**
     * Turns a missing matrix into PdfStateException, so the readers never work on null.
     */
    final Matrix requireMatrix() {
        Matrix m = computeMatrix();
        if (m == null) {
            throw new PdfStateException(
                    "this object is not attached to a page and has no matrix to read");
        }
        return m;
    }

    /**
     * The six affine-transform values of the matrix.
     */
    static float[] matrixValues(Matrix m) {
        // Order is scaleX, skewY, skewX, scaleY, translateX, translateY, the same order as the
        // parameters of transform. The identity matrix gives {1, 0, 0, 1, 0, 0}.
        return new float[]{
                m.getScaleX(), m.getSkewY(), m.getSkewX(), m.getScaleY(),
                m.getTranslateX(), m.getTranslateY()
        };
    }

    /**
     * The rotation in degrees, normalized to {@code [0, 360)}.
     */
    static float angleOf(Matrix m) {
        // Angle of the transformed y axis; near-zero values count as zero.
        double degrees = Math.toDegrees(Math.atan2(m.getSkewX(), m.getScaleY()));
        // Rounding noise such as -0.00001 would otherwise normalize to 359.99999 instead of 0.
        if (Math.abs(degrees) < 1e-4) {
            return 0f;
        }
        // atan2 yields (-180, 180], so adding 360 to negatives gives [0, 360). With skewX = -1 and
        // scaleY = 0, atan2 gives -90, which is reported as 270.
        return (float) (degrees < 0 ? degrees + 360 : degrees);
    }

    /**
     * The rendered width in points.
     */
    static float widthOf(Matrix m) {
        // The length of the transformed x axis, so rotation does not change it. Scale 2 rotated by
        // 30 degrees still gives 2.
        return (float) Math.hypot(m.getScaleX(), m.getSkewY());
    }

    /**
     * The rendered height in points.
     */
    static float heightOf(Matrix m) {
        // The length of the transformed y axis, which likewise ignores rotation.
        return (float) Math.hypot(m.getSkewX(), m.getScaleY());
    }

    /**
     * True when the transform reflects space (negative determinant).
     */
    static boolean isMirrored(Matrix m) {
        // For a = -1 and d = 1 the determinant is -1, so the object is mirrored. A 180 degree turn
        // (a = d = -1) gives +1, so it is not mirrored.
        return (m.getScaleX() * m.getScaleY() - m.getSkewY() * m.getSkewX()) < 0;
    }

    /**
     * The id of the first marked-content group covering this object; null
     * when it is not part of one.
     */
    public Long group() {
        // Null when the object is not attached, when there is no marked-content state, or when
        // that state is empty. Otherwise entry 0 is used.
        MarkedContentList state = context == null ? null : context.markedContent;
        if (state == null || state.size() == 0) {
            return null;
        }
        return state.getEntry(0).getId();
    }

    /**
     * The tag of the first marked-content group covering this object; null
     * when it is not part of one.
     */
    public String groupTag() {
        MarkedContentList state = context == null ? null : context.markedContent;
        if (state == null || state.size() == 0) {
            return null;
        }
        // ISO-8859-1 maps each byte to exactly one char, so any tag bytes decode without loss or
        // error.
        return new String(state.getEntry(0).getTag().toBytes(), StandardCharsets.ISO_8859_1);
    }

    /**
     * The intersection of the clip regions in effect when this object was
     * painted, in page space; null when there is none.
     */
    public PdfRect clip() {
        if (context == null || matrix == null || context.entries.isEmpty()) {
            return null;
        }
        // Although named u, this accumulates the intersection, not a union, of the clip
        // rectangles.
        FloatRect2 u = null;
        for (PageObject.Entry e : context.entries) {
            // Entries without content add no clip. If every entry is skipped, the result is null.
            if (e.getContent() == null) {
                continue;
            }
            // Each clip is mapped by its own entry's transform first, so all the rectangles share
            // one space before they are intersected.
            FloatRect2 c = e.getTransform().transformRect(e.getContent().getBounds()).normalize();
            u = u == null ? c : u.intersect(c);
        }
        if (u == null) {
            return null;
        }
        // Only the combined rectangle is mapped into page space, by the drawing matrix.
        FloatRect2 page = matrix.transformRect(u).normalize();
        return new PdfRect(page.getLeft(), page.getBottom(), page.getWidth(), page.getHeight());
    }

    /**
     * What kind of drawable this object is.
     */
    public abstract Kind kind();

    /**
     * The bounding box in page space; the bounds it was created with when not
     * attached.
     */
    public PdfRect bounds() {
        // Both the context and the matrix are needed. Otherwise the creation bounds are returned
        // unchanged.
        if (context != null && matrix != null) {
            FloatRect2 rect = matrix.transformRect(context.getBBox()).normalize();
            return new PdfRect(rect.getLeft(), rect.getBottom(), rect.getWidth(), rect.getHeight());
        }
        return bounds;
    }

    /**
     * Zero-based position among the content objects of its page.
     */
    public int index() {
        return index;
    }

    /**
     * What kind of drawable a content object is.
     */
    public enum Kind {
        /**
         * Text.
         */
        TEXT,
        /**
         * A vector path.
         */
        PATH,
        /**
         * An image.
         */
        IMAGE,
        /**
         * A shading.
         */
        SHADING,
        /**
         * A Form XObject.
         */
        FORM
    }
}
