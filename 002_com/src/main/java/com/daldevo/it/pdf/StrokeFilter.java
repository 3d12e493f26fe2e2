/*
 * Strokes a source path by sending it through a StrokePathIterator sink, stretch by stretch as
 * BufferedPathFilter does; strokeBuffer is that same sink, typed so the cap, join, width and
 * miter-limit setters can reach it.
 */
package com.daldevo.it.pdf;

public final class StrokeFilter extends BufferedPathFilter {

    private final StrokePathIterator strokeBuffer;

    public StrokeFilter(PathCursor source) {
        this(source, new StrokePathIterator());
    }

    private StrokeFilter(PathCursor source, StrokePathIterator sink) {
        super(source, sink);
        this.strokeBuffer = sink;
    }

    /**
     * Each setter forwards to the sink's setter of the same name.
     */
    public void setCapStyle(int capStyle) { strokeBuffer.setCapStyle(capStyle); }
    public void setJoinStyle(int joinStyle) { strokeBuffer.setJoinStyle(joinStyle); }
    public void setWidth(float width) { strokeBuffer.setWidth(width); }
    public void setMiterLimit(float miterLimit) { strokeBuffer.setMiterLimit(miterLimit); }
}
