/*
 * Callback interface that receives a byte range as an offset and length.
 */
package com.daldevo.it.pdf;

public interface RangeListener {
    void onRange(long offset, long length);
}
