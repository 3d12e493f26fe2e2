package com.daldevo.it.pdf;

public final class StrokeFilter extends BufferedPathFilter {

    private final DashPathIterator strokeBuffer;

    public StrokeFilter(PathCursor source) {
        this(source, new DashPathIterator());
    }

    private StrokeFilter(PathCursor source, DashPathIterator sink) {
        super(source, sink);
        // strokeBuffer is the sink itself, so the setters reach the buffer in use.
        this.strokeBuffer = sink;
    }

    /**
     * The width is passed on through the sink's addDash.
     */
    public void setWidth(float width) {
        strokeBuffer.addDash(width);
    }

    public void setMiterLimit(float limit) {
        strokeBuffer.setPhase(limit);
    }
}
