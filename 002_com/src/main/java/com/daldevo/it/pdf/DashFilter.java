package com.daldevo.it.pdf;

public final class DashFilter extends BufferedPathFilter {

    private final StrokePathIterator dashBuffer;

    public DashFilter(PathCursor source) {
        this(source, new StrokePathIterator());
    }

    private DashFilter(PathCursor source, StrokePathIterator sink) {
        super(source, sink);
        // dashBuffer is the sink itself, so the setters reach the buffer in use.
        this.dashBuffer = sink;
    }

    /**
     * Each setter forwards under another name: divisions to cap style, start index to join style,
     * dash to width, gap to miter limit.
     */
    public void setDivisions(int n) { dashBuffer.setCapStyle(n); }
    public void setStartIndex(int index) { dashBuffer.setJoinStyle(index); }
    public void setDashLength(float dash) { dashBuffer.setWidth(dash); }
    public void setGapLength(float gap) { dashBuffer.setMiterLimit(gap); }
}
