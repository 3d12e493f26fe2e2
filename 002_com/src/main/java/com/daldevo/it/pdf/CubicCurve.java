/*
 * Exposes a cubic curve as a PathCursor by forwarding every call to a CubicFlattener. The eight
 * floats are four x,y control points, and after the no-argument constructor next returns 0 until
 * setCurve is called.
 */
package com.daldevo.it.pdf;

public final class CubicCurve implements PathCursor {

    private final CubicFlattener flattener = new CubicFlattener();

    public CubicCurve() {}

    public CubicCurve(float c0, float c1, float c2, float c3,
                      float c4, float c5, float c6, float c7) {
        setCurve(c0, c1, c2, c3, c4, c5, c6, c7);
    }

    public void setCurve(float c0, float c1, float c2, float c3,
                         float c4, float c5, float c6, float c7) {
        flattener.setCurve(c0, c1, c2, c3, c4, c5, c6, c7);
    }

    @Override
    public void rewind(int pathId) {
        flattener.rewind(pathId);
    }

    @Override
    public int next(float[] out) {
        return flattener.next(out);
    }
}
