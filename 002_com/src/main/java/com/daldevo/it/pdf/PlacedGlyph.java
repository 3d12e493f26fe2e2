/*
 * Holds one placed glyph's position, ids and optional 2×2 matrix, which applyTransform combines
 * with a caller's matrix, using the identity matrix when useMatrix is false.
 */
package com.daldevo.it.pdf;

public final class PlacedGlyph {
	public PointF origin = PointF.ORIGIN;
	public int glyphId;
	public int glyphWidth;
	public int fontIndex;
	public boolean useMatrix;
	public final float[] matrix = new float[4];
	public boolean composite;
	public int unicode;

	public Matrix applyTransform(Matrix m2) {
		Matrix m1 = Matrix.IDENTITY;
		if (useMatrix) {
			m1 = new Matrix(matrix[0], matrix[1], matrix[2], matrix[3], 0.0F, 0.0F);
		}
		return m1.multiply(m2);
	}
}
