package xss.it.pdf.layout;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * How large a child of a container is allowed to be along the container's
 * main axis.
 *
 * <ul>
 *   <li>{@link #natural()}: whatever the child's own content makes it;</li>
 *   <li>{@link #fixed(float)}: an exact size in points;</li>
 *   <li>{@link #percent(float)}: that share of the space the container has;</li>
 *   <li>{@link #grow(float)}: elastic space, shared among the growing children
 *       in proportion to their weights.</li>
 * </ul>
 *
 * @param kind  how the size is expressed
 * @param value the size in points, the percentage, or the grow weight, per the kind
 */
public record PdfSize(Kind kind, float value) {

    /** How a {@link PdfSize} expresses its value. */
    public enum Kind {
        /** The child's own {@code measure*} result decides. */
        NATURAL,
        /** An exact size, in points. */
        FIXED,
        /** A share of the container's size, from 0 to 100. */
        PERCENT,
        /** A weight over the elastic space. */
        GROW
    }

    /**
     * natural() always returns this one shared instance. Because records compare by value, new
     * PdfSize(Kind.NATURAL, 0f) is equal to it anyway.
     */
    private static final PdfSize NATURAL = new PdfSize(Kind.NATURAL, 0f);

    public PdfSize {
        if (kind == null) {
            throw new PdfArgumentException("kind must not be null");
        }
        // NaN and infinities are rejected for every kind, NATURAL included. Any finite value, even
        // a negative one, is accepted for NATURAL.
        if (!Float.isFinite(value)) {
            throw new PdfArgumentException("a size must be a finite number, got " + value);
        }
        // Zero is allowed for FIXED.
        if (kind == Kind.FIXED && value < 0f) {
            throw new PdfArgumentException("a fixed size must not be negative, got " + value);
        }
        // Both bounds are inclusive: 0 and 100 pass, 100.5 throws.
        if (kind == Kind.PERCENT && (value < 0f || value > 100f)) {
            throw new PdfArgumentException("a percentage must be between 0 and 100, got " + value);
        }
        // A weight must be positive because space is shared in proportion to the weights. For
        // example, weights 1 and 3 over 200 points of elastic space give 50 and 150.
        if (kind == Kind.GROW && value <= 0f) {
            throw new PdfArgumentException("a grow weight must be positive, got " + value);
        }
    }

    /**
     * The child's own requested size.
     *
     * @return the natural size
     */
    public static PdfSize natural() {
        return NATURAL;
    }

    /**
     * An exact size.
     *
     * @param points the size in points, not negative
     * @return the size
     */
    public static PdfSize fixed(float points) {
        return new PdfSize(Kind.FIXED, points);
    }

    /**
     * A share of the container's size.
     *
     * @param value the percentage, from 0 to 100
     * @return the size
     */
    public static PdfSize percent(float value) {
        return new PdfSize(Kind.PERCENT, value);
    }

    /**
     * Elastic space, shared among the elastic children in proportion to their
     * weights.
     *
     * @param weight the positive relative weight
     * @return the size
     */
    public static PdfSize grow(float weight) {
        return new PdfSize(Kind.GROW, weight);
    }

    /**
     * Elastic space with weight 1.
     *
     * @return the size
     */
    public static PdfSize grow() {
        // Because records compare by value, grow() equals grow(1f).
        return grow(1f);
    }
}
