package com.daldevo.it.pdf;

/**
 * Hands out a matrix on demand, so the caller sees the value current at that time.
 */
public interface MatrixProvider {
    Matrix getMatrix();
}
