package com.daldevo.it.pdf;

/**
 * Supplies an {@link AffineMatrix}.
 */
public interface HfProvider {
	/**
	 * @return the matrix
	 */
	public AffineMatrix getSource();
}
