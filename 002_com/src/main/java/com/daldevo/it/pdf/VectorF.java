package com.daldevo.it.pdf;

/** An immutable 2D vector with float coordinates — a direction/translation, semantically distinct from a point in position. */
public final class VectorF extends PointF {

    /** The zero vector (0, 0). */
    public static final VectorF ZERO = new VectorF(0.0f, 0.0f);

    /** Creates a vector with components {@code x} and {@code y}. */
    public VectorF(float x, float y) {
        // Inherits PointF equality, so only toString tells a vector from an equal point.
        super(x, y);
    }

    @Override
    public String toString() {
        return "CfxVectorF(" + getX() + ", " + getY() + ")";
    }
}
