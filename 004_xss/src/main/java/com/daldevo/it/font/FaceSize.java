/*
 * The active size of a face, the analog of FreeType's FT_Size; FontApi refreshes its metrics
 * after every size request.
 */
package com.daldevo.it.font;

public final class FaceSize {
    public final SizeMetrics metrics = new SizeMetrics();

    /** The analog of FT_Size_Metrics: the nominal pixels per EM. */
    public static final class SizeMetrics {
        public int xPpem;
        public int yPpem;
    }
}
