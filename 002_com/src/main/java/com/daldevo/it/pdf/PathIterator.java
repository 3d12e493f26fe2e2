/*
 * Points are fed in with reset and addPoint, rewind finalizes them, and next fills coords[0] and
 * coords[1] and returns a token, 0 at the end.
 */
package com.daldevo.it.pdf;

/** Replays a flattened path as a token stream. */
public interface PathIterator {

    void reset();

    void addPoint(float x, float y, int flags);

    void rewind(int pathId);

    int next(float[] coords);
}
