/*
 * Interface that answers whether a given offset and length range is valid.
 */
package com.daldevo.it.pdf;

public interface RangeValidator {
    boolean isValid(long offset, long length);
}
