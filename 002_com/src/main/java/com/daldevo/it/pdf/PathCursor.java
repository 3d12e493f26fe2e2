/*
 * The same pull side as PathIterator, with rewind followed by next calls, but without the methods
 * that feed in points.
 */
package com.daldevo.it.pdf;

/** Yields the points of a path as a token stream. */
public interface PathCursor {

    void rewind(int pathId);

    int next(float[] coords);
}
