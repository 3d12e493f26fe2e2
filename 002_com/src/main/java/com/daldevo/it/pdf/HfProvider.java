package com.daldevo.it.pdf;

/**
 * Supplies a {@link Matrix}.
 */
public interface HfProvider {
	/**
	 * @return the matrix
	 */
	public Matrix getMatrix();
}
