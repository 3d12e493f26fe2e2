/*
 * The same pull side as PathIterator, with close followed by next calls, but without the methods
 * that feed in points.
 */
package com.daldevo.it.pdf;

/** Yields the points of a path as a token stream. */
public interface PathCursor {

    void close(int closeFlag);

    int next(float[] coords);
}
